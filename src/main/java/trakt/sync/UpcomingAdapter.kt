/*
 * Binds UpcomingItem rows to list entries that show a title, an episode subtitle, a relative
 * release date and a poster. ListAdapter diffs each submitted list with DiffCallback. When a
 * matching row's poster differs, the ChangePayload marker sends the update to the payload overload
 * of onBindViewHolder, which reloads only the image. Each ViewHolder attaches its click listeners
 * once and reads the current position on every click. A click opens the movie or episode screen,
 * or a popup menu whose check-in dialog uses the FragmentManager passed in.
 */
package trakt.sync

import android.content.Intent
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.lorlavo.support.DateFormats
import app.ui.PosterLoader
import checkin.CheckInDialogFragment
import greenbits.moviepal.R
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.tvshowdetails.episode.episode.view.EpisodeActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import java.text.DecimalFormat
import java.time.format.DateTimeFormatter

class UpcomingAdapter(private val fragmentManager: FragmentManager) :
    ListAdapter<UpcomingItem, UpcomingAdapter.ViewHolder>(DIFF_CALLBACK) {

    private val dateFormatter: DateTimeFormatter = DateFormats.mediumDateFormatter()

    private fun bindEpisode(holder: ViewHolder, item: UpcomingItem.Episode) {
        holder.titleView.text = item.show.title
        // Visibility is set on every bind, because a holder recycled from a movie row arrives with
        // the subtitle hidden.
        holder.subtitleView.visibility = View.VISIBLE
        // Joins the season, a two-digit episode number and the title. For example, season 2,
        // episode 5 and title Pilot give "2x05 • Pilot", while episode numbers of 100 or more keep
        // all their digits.
        holder.subtitleView.text =
            "${item.episode.season}x${twoDigitFormat.format(item.episode.number)} \u2022 ${item.episode.title}"
        // Measured against the current time with day resolution, so the text counts whole days,
        // not hours. It is refreshed only when the row is rebound.
        holder.dateView.text = DateUtils.getRelativeTimeSpanString(
            item.releaseDate.toInstant().toEpochMilli(),
            System.currentTimeMillis(),
            DateUtils.DAY_IN_MILLIS
        )
        loadPoster(holder, item)
    }

    private fun bindMovie(holder: ViewHolder, item: UpcomingItem.Movie) {
        holder.titleView.text = item.movie.title
        // Movie rows have no subtitle, and bindEpisode shows it again if this holder is later
        // reused for an episode.
        holder.subtitleView.visibility = View.GONE
        holder.dateView.text = DateUtils.getRelativeTimeSpanString(
            item.releaseDate.toInstant().toEpochMilli(),
            System.currentTimeMillis(),
            DateUtils.DAY_IN_MILLIS
        )
        loadPoster(holder, item)
    }

    private fun loadPoster(holder: ViewHolder, item: UpcomingItem) {
        // A missing poster is passed as null instead of a one-element list, and the completion
        // callback does nothing.
        PosterLoader.loadPosterImage(
            holder.posterView,
            item.poster?.let { listOf(it) },
        ) { }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Dispatches on the row's subclass, and each bind method sets the views it uses so that
        // recycled holders show no stale text.
        when (val item = getItem(position)) {
            is UpcomingItem.Movie -> bindMovie(holder, item)
            is UpcomingItem.Episode -> bindEpisode(holder, item)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind, which super routes to the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Only the poster changed: reload just the image
            payloads
                .filterIsInstance<ChangePayload>()
                .forEach {
                    // The poster is reloaded once for each ChangePayload, since several payloads
                    // can be merged for one row. Payloads of any other type are ignored.
                    val item = getItem(position)
                    loadPoster(holder, item)
                }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.upcoming_list_entry, parent, false)
        return ViewHolder(view)
    }

    /**
     * Declared inner so its listeners can call the adapter's getItem. Its views are looked up once
     * per holder and reused on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.schedule_subheader)
        val dateView: TextView = itemView.findViewById(R.id.agenda_date_text)
        val posterView: ImageView = itemView.findViewById(R.id.poster)

        init {
            setupItemClick()
            setupMenuClick()
        }

        private fun setupItemClick() {
            itemView.setOnClickListener(::onItemClick)
        }

        private fun onItemClick(view: View) {
            // The position is read at click time, so the listener set once in init stays correct
            // after recycling. NO_POSITION means the row was removed or its layout is pending, and
            // the click is dropped.
            val adapterPosition = adapterPosition
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            val item: UpcomingItem = getItem(adapterPosition)
            // A movie row opens MovieActivity with the "movie" extra, and an episode row opens
            // EpisodeActivity with both "show" and "episode".
            val intent = when (item) {
                is UpcomingItem.Movie -> Intent(itemView.context, MovieActivity::class.java)
                    .putExtra("movie", item.movie)
                is UpcomingItem.Episode -> Intent(itemView.context, EpisodeActivity::class.java)
                    .putExtra("show", item.show)
                    .putExtra("episode", item.episode)
            }
            itemView.context.startActivity(intent)
        }

        private fun setupMenuClick() {
            itemView.findViewById<View>(R.id.action_more_options)
                .setOnClickListener(::onMenuClick)
        }

        private fun onMenuClick(view: View) {
            val adapterPosition = adapterPosition
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            val item: UpcomingItem = getItem(adapterPosition)
            // A new popup is built on each click and anchored to the more-options button that was
            // tapped.
            val popupMenu = PopupMenu(itemView.context, view)
            val goToShowMenuItem = popupMenu.menu.add(R.string.action_menu_go_to_show)
            val checkInMenuItem = popupMenu.menu.add(R.string.action_menu_check_in)
            // Only episode rows show the go-to-show entry, and that is what makes the cast in its
            // click branch hold.
            goToShowMenuItem.isVisible = (item is UpcomingItem.Episode)

            popupMenu.setOnMenuItemClickListener { selectedItem ->
                when (selectedItem) {
                    // The clicked item is matched against the two MenuItems created above.
                    // Returning true marks the click handled, and false leaves any other item
                    // unhandled.
                    goToShowMenuItem -> {
                        item as UpcomingItem.Episode
                        val intent = Intent(itemView.context, ShowActivity::class.java)
                            .putExtra("show", item.show)
                        itemView.context.startActivity(intent)
                        true
                    }

                    checkInMenuItem -> {
                        when (item) {
                            is UpcomingItem.Movie -> {
                                // The dialog is shown on the FragmentManager given to the
                                // constructor, without a tag.
                                CheckInDialogFragment.newInstance(item.movie).show(fragmentManager, null)
                            }

                            is UpcomingItem.Episode -> {
                                CheckInDialogFragment.newInstance(item.episode).show(fragmentManager, null)
                            }
                        }
                        true
                    }

                    else -> {
                        false
                    }
                }
            }
            popupMenu.show()
        }
    }

    companion object {
        private val twoDigitFormat = DecimalFormat("00")
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<UpcomingItem> = DiffCallback()
    }
}

private class DiffCallback : DiffUtil.ItemCallback<UpcomingItem>() {
    /**
     * Data class equality compares every field, so any change to the details, release date or
     * poster counts as changed content.
     */
    override fun areContentsTheSame(oldItem: UpcomingItem, newItem: UpcomingItem): Boolean {
        return oldItem == newItem
    }

    /**
     * A movie row is identified by its movie and an episode row by its episode. A movie and an
     * episode never match, so a row that changes kind is treated as removed and inserted.
     */
    override fun areItemsTheSame(oldItem: UpcomingItem, newItem: UpcomingItem): Boolean {
        return when {
            oldItem is UpcomingItem.Movie && newItem is UpcomingItem.Movie -> {
                oldItem.movie == newItem.movie
            }

            oldItem is UpcomingItem.Episode && newItem is UpcomingItem.Episode -> {
                oldItem.episode == newItem.episode
            }

            else -> {
                false
            }
        }
    }

    override fun getChangePayload(oldItem: UpcomingItem, newItem: UpcomingItem): Any? {
        // Returns the marker whenever the posters differ, which sends the change to the
        // poster-only payload bind. A null result requests a full rebind.
        return if (oldItem.poster != newItem.poster) ChangePayload else null
    }
}

/**
 * A marker payload that carries no data; onBindViewHolder checks only its type.
 */
private object ChangePayload
