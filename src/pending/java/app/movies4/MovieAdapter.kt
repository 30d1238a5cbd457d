/*
 * Shows a RecyclerView list of shared-list movies, each row with a title, image, who added it,
 * when it was added and a selection toggle. Callers assign the movies, localizations and
 * selections lists and maps, and each assignment rebinds every row. bindHolder fills a row from
 * the movies entry at its position, and bindItem looks up the adder in localizations for the
 * subtitle and poster. Row taps open the movie screen, and taps on the action area open a
 * conversation, but only once conversation has been set.
 */
package app.movies4

import greenbits.moviepal.R

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.model.MediaIds
import app.model.SharedList
import app.model.TitleDetails
import app.model.TraktUser

import app.conversation.ItemType
import app.conversation.ParentType

import app.images.ImageSize
import app.images.Images

import com.bumptech.glide.Glide

import greenbits.lorlavo.feature.conversations.view.ConversationActivity
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity

import java.time.Instant

import movies.id.NetflixMovieId

class MovieAdapter(private val context: Context) :
    RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {
    /**
     * Each entry is the shared-list item, its details and optional images; a row's position
     * indexes straight into this list.
     */
    var movies: List<Triple<SharedList.SharedListItem, TitleDetails, Images?>> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var localizations: Map<NetflixMovieId, Pair<MediaIds?, TraktUser?>> = emptyMap()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Keyed by movie id; a missing key renders the same as false.
     */
    var selections: Map<String, Boolean> = emptyMap()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Has no setter that rebinds, because only the click handler reads it, at tap time.
     */
    var conversation: SharedList? = null

    // Prefers the user's own name, then the fallback entry, then a dash.
    private fun findTitle(traktId: String): String {
        // The adder's string id is wrapped in NetflixMovieId to match the map's keys; an unknown
        // id becomes a pair of nulls and falls through to the dash.
        val (mediaIds, users) = localizations[NetflixMovieId(traktId)] ?: Pair(null, null)
        return users?.name ?: mediaIds?.imdbId ?: "—"
    }

    private fun findPosterPath(traktId: String): String? {
        val (mediaIds, users) = localizations[NetflixMovieId(traktId)] ?: Pair(null, null)
        // Returns null only when both lookups are null, and bindItem then hides the poster.
        return users?.avatarUrl ?: mediaIds?.tmdbId
    }

    private fun bindItem(holder: MovieViewHolder, item: SharedList.SharedListItem) {
        holder.subtitleView.text = findTitle(item.addedBy)

        if (item.addedOn != null) {
            holder.dateView.text =
                DateUtils.getRelativeTimeSpanString(
                    item.addedOn.toInstant().toEpochMilli(),
                    Instant.now().toEpochMilli(),
                    DateUtils.MINUTE_IN_MILLIS
                )
        } else {
            holder.dateView.text = "—"
        }

        val path = findPosterPath(item.addedBy)
        if (path != null) {
            // Visibility is set in both branches because a recycled holder keeps whatever the
            // previous row left.
            holder.posterView.visibility = View.VISIBLE
            Glide.with(holder.itemView)
                .load(path)
                .into(holder.posterView)
        } else {
            holder.posterView.visibility = View.GONE
        }
    }

    private fun bindHolder(holder: MovieViewHolder, position: Int) {
        val (item, details, urls) = movies[position]

        holder.titleView.text = details.title

        // The load still runs when urls is null, with a null model, so Glide replaces the recycled
        // row's previous image.
        Glide.with(context)
            .load(urls?.urlFor(ImageSize.W342))
            .into(holder.avatarView)

        bindItem(holder, item)

        // Both branches set the tint and the drawable, so a recycled row never keeps the other
        // state's look.
        if (selections[item.movieId] ?: false) {
            holder.toggleView.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.common_text_active
                ), PorterDuff.Mode.SRC_ATOP
            )
            holder.toggleView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_selected))
        } else {
            holder.toggleView.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.common_border
                ), PorterDuff.Mode.SRC_ATOP
            )
            holder.toggleView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.toggle_unselected
                )
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_movie, parent, false)
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        bindHolder(holder, position)
    }

    override fun getItemCount(): Int {
        return movies.size
    }

    /**
     * Inner, so the listeners can read the adapter's current movies, context and conversation.
     */
    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val avatarView: ImageView = itemView.findViewById(R.id.avatar_view)
        val posterView: ImageView = itemView.findViewById(R.id.poster_view)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
        val dateView: TextView = itemView.findViewById(R.id.date_view)
        private val actionView: ViewGroup = itemView.findViewById(R.id.action_view)
        val toggleView: ImageView = itemView.findViewById(R.id.toggle_view)

        init {
            itemView.setOnClickListener {
                val adapterPosition = j()
                // Skips the launch when the value equals NO_POSITION, so movies is never indexed
                // with it.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // Reads movies at tap time, so a list replaced after binding still yields the
                    // tapped row's current details.
                    val details = movies[adapterPosition].second
                    context.startActivity(
                        Intent(context, MovieActivity::class.java).putExtra(
                            "movie",
                            details
                        )
                    )
                }
            }

            actionView.setOnClickListener {
                val adapterPosition = j()
                // Copied to a local so the null check smart-casts, and both extras read the same
                // value.
                val conversation = conversation
                if (adapterPosition != RecyclerView.NO_POSITION && conversation != null) {
                    val details = movies[adapterPosition].second
                    context.startActivity(
                        Intent(
                            context,
                            ConversationActivity::class.java
                        ).putExtra("conversation_id", conversation.conversationId)
                            .putExtra("parent_type", ParentType.SHARED_LIST.value)
                            .putExtra("parent_id", conversation.id)
                            .putExtra("item_type", ItemType.MOVIE)
                            .putExtra("item_id", details.traktId.id)
                    )
                }
            }
        }
    }
}
