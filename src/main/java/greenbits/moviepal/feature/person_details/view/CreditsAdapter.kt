/*
 * Shows a person's credits as a RecyclerView list, where each item pairs a Medium with an optional
 * alternative poster URL builder. Binding picks the title from the item's concrete type and loads
 * the poster through PosterLoader. PosterLoader is also handed a callback that asks the
 * PersonViewModel to fetch images for that medium. Tapping a poster opens the movie or show
 * details screen for the item at the tapped position.
 */
package greenbits.moviepal.feature.person_details.view

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import greenbits.moviepal.R
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import app.model.Medium
import app.model.Show
import app.model.TitleDetails
import person.viewmodel.PersonViewModel
import app.ui.PosterLoader
import app.image.AltUrlBuilder

class CreditsAdapter(private val viewModel: PersonViewModel) :
    ListAdapter<Pair<Medium, AltUrlBuilder?>, CreditsAdapter.CreditViewHolder>(diffCallback) {

    private fun bindPoster(
        holder: CreditViewHolder,
        medium: Medium,
        altUrl: AltUrlBuilder?
    ) {
        // A missing alternative URL is passed as null, not as an empty list.
        PosterLoader.loadPosterImage(
            holder.posterView,
            if (altUrl != null) listOf(altUrl) else null
        ) { viewModel.fetchMediaImages(medium) }
    }

    private fun bindTitle(holder: CreditViewHolder, title: String) {
        holder.titleText.text = title
    }

    override fun onBindViewHolder(holder: CreditViewHolder, position: Int) {
        val item = getItem(position)
        val medium = item.first
        val altUrl = item.second
        // Only TitleDetails and Show are handled here. Any other Medium subtype throws, so new
        // subtypes need a branch both here and in openDetails.
        bindTitle(holder, when (medium) {
            is TitleDetails -> medium.title
            is Show -> medium.title
            else -> throw IllegalArgumentException("Unhandled type ${medium::class.java}")
        })
        bindPoster(holder, medium, altUrl)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreditViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.textview_item, parent, false)
        return CreditViewHolder(view)
    }

    companion object {

        /**
         * Items are matched by their Medium. Contents are compared only by the alternative URL
         * builder, so an item whose poster source changes is rebound, while other changes to an
         * equal Medium do not trigger a rebind.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<Pair<Medium, AltUrlBuilder?>>() {

            override fun areItemsTheSame(
                oldItem: Pair<Medium, AltUrlBuilder?>,
                newItem: Pair<Medium, AltUrlBuilder?>
            ) = oldItem.first == newItem.first

            override fun areContentsTheSame(
                oldItem: Pair<Medium, AltUrlBuilder?>,
                newItem: Pair<Medium, AltUrlBuilder?>
            ) = oldItem.second == newItem.second
        }
    }

    inner class CreditViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val titleText: TextView = view.findViewById(R.id.title_text)
        val posterView: ImageView = view.findViewById(R.id.poster)

        private fun openDetails(
            holder: CreditViewHolder,
            adapter: CreditsAdapter,
            view: View
        ) {
            // The position is NO_POSITION while the holder is being removed or laid out again, and
            // the click is then ignored.
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            val item = adapter.getItem(position).first

            // TitleDetails opens MovieActivity with the "movie" extra; Show opens ShowActivity
            // with the "show" extra.
            val intent = when (item) {
                is TitleDetails -> Intent(holder.itemView.context, MovieActivity::class.java)
                    .putExtra("movie", item)
                is Show -> Intent(holder.itemView.context, ShowActivity::class.java)
                    .putExtra("show", item)
                else -> throw IllegalArgumentException("Unhandled type ${item::class.java}")
            }
            holder.itemView.context.startActivity(intent)
        }

        init {
            // The listener is set once per holder. The position is read at click time, so a
            // recycled holder opens its current item.
            posterView.setOnClickListener { v ->
                openDetails(this, this@CreditsAdapter, v)
            }
        }
    }
}
