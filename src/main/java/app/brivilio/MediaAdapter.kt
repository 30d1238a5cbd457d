/*
 * Adapter for a horizontal strip that renders AdapterObject rows, either a poster with a title or
 * a loading row, and asks for missing data as rows bind. A row without a translation calls
 * requestTranslation and shows getItemTitle instead. A row without a poster URL builder calls
 * requestPosters, except for the dummy, whose row is also disabled. Glide loads a MINIMUM-size
 * thumbnail and a view-sized main image over a flat colour placeholder. Diffing goes to
 * MediaDiffCallback with the same dummy, and itemsFrom returns a window of real media from the
 * latest submitted list.
 */
package app.brivilio

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.image.AltUrlBuilder
import app.image.ImageSize
import app.layout.nearestImageSizeByView
import app.media3.AdapterObject
import app.media3.AdapterObject.LoadingInProgress
import app.media3.AdapterObject.MediaWithPoster
import app.model.Medium
import app.model.Translation
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import greenbits.moviepal.R

class MediaAdapter<T : Medium>(
        private val context: Context,
        private val dummy: T,
        private val onItemClicked: (T) -> Unit,
        private val getItemTitle: (T) -> String,
        private val requestPosters: (T) -> Unit,
        private val requestTranslation: (T) -> Unit
) : ListAdapter<AdapterObject, RecyclerView.ViewHolder>(MediaDiffCallback(dummy)) {
    private val placeholder = ColorDrawable(ContextCompat.getColor(context, R.color.backgroundVariant))

    /**
     * Skips to index start, keeps the first count poster rows, then drops the dummy and rows with
     * a subtitle, so fewer than count may come back. Example: start 2 and count 3 over [L, P(a),
     * P(b), L, P(dummy), P(c), P(d)] take P(b), P(dummy), P(c) and return [b, c].
     */
    @Suppress("UNCHECKED_CAST")
    fun itemsFrom(start: Int, count: Int): List<T> {
        return (items ?: emptyList())
                .asSequence()
                .filterIndexed { index, _ -> index >= start }
                .filter { it is MediaWithPoster }
                .map { it as MediaWithPoster }
                .take(count)
                .filterNot { it.media == dummy }
                .filter { it.subtitle == null }
                .map { it.media as T }
                .toList()
    }

    /**
     * Copy of the last submitted list, set at once, whereas ListAdapter applies the list only
     * after its background diff; itemsFrom reads null as empty.
     */
    private var items: List<AdapterObject>? = emptyList()

    override fun submitList(list: List<AdapterObject>?) {
        super.submitList(list)
        items = list
    }

    override fun getItemViewType(position: Int): Int {
        // Any AdapterObject other than these two subtypes throws.
        return when (getItem(position)) {
            is MediaWithPoster -> TYPE_MEDIA
            is LoadingInProgress<*> -> TYPE_LOADING
            else -> throw RuntimeException()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
    ) {
        // Loading rows have nothing to bind.
        when (val item = getItem(position)) {
            is MediaWithPoster -> {
                bindMediaItem(holder as MediaAdapter<T>.PosterViewHolder, item)
            }
            else -> return
        }
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        // Every view type other than TYPE_MEDIA gets the loading layout.
        return when (viewType) {
            TYPE_MEDIA -> {
                val view = inflater.inflate(R.layout.poster_item_constraint, parent, false)
                PosterViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.loading_list_item, parent, false)
                PlaceholderViewHolder(view)
            }
        }
    }

    private fun bindMediaItem(
        holder: PosterViewHolder,
        item: MediaWithPoster
    ) {
        val (media, translation, altUrlBuilder) = item
        @Suppress("UNCHECKED_CAST")
        val medium = media as T

        bindTitle(holder, medium, translation)
        loadPoster(holder, medium, altUrlBuilder)
        // A disabled row does not fire its click listener, so the dummy cannot be opened.
        holder.itemView.isEnabled = medium !== dummy
    }

    private fun bindTitle(holder: PosterViewHolder, item: T, translation: Translation?) {
        // Requested again on every bind of this item until a list arrives that carries its
        // translation.
        if (translation == null) {
            requestTranslation(item)
        }
        holder.titleView.text = translation?.title ?: getItemTitle(item)
    }

    private fun loadPoster(holder: PosterViewHolder, item: T, altUrlBuilder: AltUrlBuilder?) {
        // Reset first so a recycled holder never shows the previous item's poster while Glide
        // loads.
        holder.posterView.setImageDrawable(placeholder)

        // Glide options that show the placeholder while the poster loads.
        val glideOptions = RequestOptions()
                .centerCrop()
                .placeholder(placeholder)

        val requestBuilder = Glide
                .with(context)
                .load(altUrlBuilder?.buildUrl(nearestImageSizeByView(holder.posterView, ImageSize.W342)))
                .thumbnail(
                        Glide.with(context)
                                .load(altUrlBuilder?.buildUrl(ImageSize.MINIMUM))
                )
                .apply(glideOptions)
        requestBuilder.into(holder.posterView)

        // If no poster is loaded, fetch it.
        if (altUrlBuilder == null && item != dummy) {
            // Posted so the request runs after this bind pass, not during RecyclerView layout.
            holder.itemView.post { requestPosters(item) }
        }
    }

    private class PlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Inner so that the click listener can reach getItem and onItemClicked.
     */
    private inner class PosterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.filmTitleView)
        val posterView: ImageView = itemView.findViewById(R.id.filmPosterView)

        init {
            // The remote config flag is read once per holder, so a changed value only affects
            // holders created after it.
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            if (remoteConfig.getBoolean("show_home_screen_item_titles")) {
                titleView.visibility = View.VISIBLE
            } else {
                titleView.visibility = View.GONE
            }

            view.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION occurs when the holder's item was removed or the adapter is waiting
                // for layout, and such clicks are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    @Suppress("UNCHECKED_CAST")
                    val item = getItem(position) as MediaWithPoster
                    onItemClicked(item.media as T)
                }
            }
        }
    }

    companion object {
        private const val TYPE_MEDIA = 1
        private const val TYPE_LOADING = 2
    }
}
