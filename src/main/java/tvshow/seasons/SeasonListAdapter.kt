/*
 * Renders a show's seasons as RecyclerView rows from the SeasonItem lists submitted to this
 * ListAdapter. Each row shows the title, poster, relative air date and a watched-progress status.
 * The diff callback matches rows by season and returns DiffPayload markers, so only the changed
 * poster or status part is rebound. Tapping a row opens SeasonActivity with the show and season,
 * the watch button asks the fragment to pick a watch date, and the more button hands the season to
 * the fragment.
 */
package tvshow.seasons

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import android.content.Intent
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.image.poster.TemplatePosterUrl as Poster
import app.model.Season
import app.model.Show
import app.show.seasons.ShowSeasonsViewModel
import app.show.seasons.ShowSeasonsViewModel.SeasonItem
import app.show.seasons.ShowSeasonsViewModel.WatchedProgress
import app.ui.ErrorMessages
import app.ui.PosterLoader
import greenbits.moviepal.R
import greenbits.moviepal.feature.tvshowdetails.season.season.view.SeasonActivity
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.round

/**
 * The show is only used as an intent extra when a season opens, and the fragment receives the
 * watch and more-button actions.
 */
class SeasonListAdapter(private val show: Show, private val viewModel: ShowSeasonsViewModel, private val fragment: SeasonsFragment) : ListAdapter<SeasonItem, SeasonListAdapter.SeasonViewHolder>(DIFF_CALLBACK) {

    /**
     * WatchedPayload marks changed posters and leads to a poster rebind. ProgressPayload marks
     * changed watched progress and leads to a status rebind.
     */
    sealed class DiffPayload {
        object WatchedPayload : DiffPayload()

        object ProgressPayload : DiffPayload()
    }

    /**
     * Every branch sets the visibility of both buttons, because a recycled holder otherwise keeps
     * whatever the previous row's binding left.
     */
    private fun bindStatus(holder: SeasonViewHolder, season: Season, progress: WatchedProgress) {
        val context = holder.itemView.context
        when (progress) {
            is WatchedProgress.Loading -> {
                // While loading, the completed count shows as "-" over the season's total
                // episodeCount.
                holder.subtitle.text = context.getString(
                    R.string.season_subtitle,
                    "-",
                    season.episodeCount.toString()
                )
                holder.progressBar.isIndeterminate = false
                holder.progressBar.progress = 0
                holder.progressLabel.text = ""
                holder.watchButton.isEnabled = true
                holder.watchButton.visibility = View.VISIBLE
                holder.moreButton.visibility = View.GONE
            }
            is WatchedProgress.Unknown -> {
                holder.subtitle.text = context.getString(
                    R.string.season_subtitle,
                    "-",
                    season.episodeCount.toString()
                )
                // When progress is unknown, the bar spins indeterminately and the watch button
                // stays visible but disabled.
                holder.progressBar.isIndeterminate = true
                holder.progressLabel.text = ""
                holder.watchButton.isEnabled = false
                holder.watchButton.visibility = View.VISIBLE
                holder.moreButton.visibility = View.GONE
            }
            is WatchedProgress.Watched -> {
                // Rounds to a whole percent, for example 2 of 3 aired episodes gives 66.67 and
                // then 67. With zero aired episodes it shows 0 and avoids dividing by zero.
                val percentage = if (progress.numAiredEpisodes != 0) {
                    round(progress.numCompletedEpisodes.toFloat() / progress.numAiredEpisodes * 100).toInt()
                } else {
                    0
                }
                // Here the denominator is the aired count, not episodeCount as in the loading and
                // unknown states.
                holder.subtitle.text = context.getString(
                    R.string.season_subtitle,
                    progress.numCompletedEpisodes.toString(),
                    progress.numAiredEpisodes.toString()
                )
                holder.progressBar.isIndeterminate = false
                holder.progressBar.progress = percentage
                holder.progressLabel.text = "$percentage%"
                // The watch button is offered only while nothing is watched. After one or more
                // completed episodes, the more button takes its place.
                if (progress.numCompletedEpisodes == 0) {
                    holder.watchButton.isEnabled = true
                    holder.watchButton.visibility = View.VISIBLE
                    holder.moreButton.visibility = View.GONE
                } else {
                    holder.watchButton.visibility = View.GONE
                    holder.moreButton.visibility = View.VISIBLE
                }
            }
            is WatchedProgress.Error -> {
                // The subtitle takes the text ErrorMessages builds from season_error and the
                // error. Only the buttons' state marks the row as failed.
                val message = ErrorMessages.getErrorMessage(
                    holder.itemView.context,
                    R.string.season_error,
                    progress.error
                )
                holder.subtitle.text = message
                holder.progressBar.isIndeterminate = false
                holder.progressBar.progress = 0
                holder.progressLabel.text = ""
                // disable all action
                holder.watchButton.isEnabled = false
                holder.watchButton.visibility = View.VISIBLE
                holder.moreButton.visibility = View.GONE
            }
        }
    }

    private fun bindAirDate(holder: SeasonViewHolder, season: Season) {
        val now = ZonedDateTime.now().toInstant().toEpochMilli()
        val air = season.firstAiredDate
        val airDate = if (air == null) "" else {
            // The air date is pinned to the current local time of day in the system zone, so the
            // gap to now is whole days. DAY_IN_MILLIS is the smallest unit shown. A null
            // firstAiredDate leaves the text empty.
            DateUtils.getRelativeTimeSpanString(
                LocalDateTime.of(air, LocalTime.now())
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli(),
                now,
                DateUtils.DAY_IN_MILLIS
            )
        }
        holder.airDate.text = airDate
    }

    private fun bindCheckbox(holder: SeasonViewHolder, season: Season, posters: List<Poster>?) {
        // Passes the poster list and a callback that requests posters for this season's number
        // from the view model.
        PosterLoader.loadPosterImage(holder.poster, posters) {
            onSeasonToggle(
                season
            )
        }
    }

    private fun onSeasonToggle(season: Season) {
        viewModel.loadPosters(season.number)
    }

    override fun onBindViewHolder(
        holder: SeasonViewHolder,
        position: Int
    ) {
        // Full bind, used when there are no payloads or the diff returned null.
        val item = getItem(position)
        val season = item.season
        val posters = item.posters
        val progress = item.watchedProgress
        holder.title.text = season.title
        bindCheckbox(holder, season, posters)
        bindAirDate(holder, season)
        bindStatus(holder, season, progress)
    }

    override fun onBindViewHolder(
        holder: SeasonViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            // With no payloads, the base class falls back to the two-argument onBindViewHolder,
            // which does a full bind.
            super.onBindViewHolder(holder, position, payloads)
        } else {
            val item = getItem(position)
            val season = item.season
            val posters = item.posters
            val progress = item.watchedProgress
            // Each payload must be a List, as getChangePayload returns one. Lists from several
            // merged changes are flattened, so each marker is handled and duplicates just rebind
            // again.
            payloads.flatMap { it as List<Any> }.forEach{ it ->
                when (it) {
                    is DiffPayload.WatchedPayload -> {
                        bindCheckbox(holder, season, posters)
                    }
                    is DiffPayload.ProgressPayload -> {
                        bindStatus(holder, season, progress)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SeasonViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.season_item, parent, false)
        return SeasonViewHolder(view)
    }

    /**
     * Declared inner so it can use getItem, show and fragment. Listeners are set once in init and
     * resolve the current item at click time, so a recycled holder acts on the row it is now
     * showing.
     */
    inner class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.title)
        val poster: ImageView = itemView.findViewById(R.id.poster)
        val airDate: TextView = itemView.findViewById(R.id.air_date)
        val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val progressLabel: TextView = itemView.findViewById(R.id.progress_label)
        val watchButton: ImageView = itemView.findViewById(R.id.watch_button)
        val moreButton: ImageView = itemView.findViewById(R.id.more_options_button)

        init {
            itemView.setOnClickListener { openSeason(this) }
            setupWatchButton()
            setupMoreButton()
        }

        private fun openSeason(holder: SeasonViewHolder) {
            val pos = holder.bindingAdapterPosition
            // NO_POSITION means the holder is not currently bound to an adapter row, so the click
            // is ignored.
            if (pos == RecyclerView.NO_POSITION) {
                return
            }
            val season = getItem(pos).season
            val intent = Intent(itemView.context, SeasonActivity::class.java)
                .putExtra(
                    "show", show
                ).putExtra("season", season)
            itemView.context.startActivity(intent)
        }

        private fun setupWatchButton() {
            watchButton.setOnClickListener { view ->
                onWatchClick(
                    this,
                    view
                )
            }
        }

        private fun onWatchClick(holder: SeasonViewHolder, view: View) {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) {
                return
            }
            val item = getItem(pos)
            // A season with zero episodes shows a toast instead of opening the date picker.
            if (item.season.episodeCount != 0) {
                fragment.pickWatchDate(item.season)
            } else {
                Toast.makeText(
                    holder.itemView.context,
                    R.string.no_episode,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        private fun setupMoreButton() {
            moreButton.setOnClickListener { view -> onMoreClick(this, view) }
        }

        private fun onMoreClick(holder: SeasonViewHolder, view: View) {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) {
                return
            }
            val item = getItem(pos)
            fragment.onSeasonSelected(item.season)
        }

    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SeasonItem>() {

            // equal contents means both the posters and the watched progress are unchanged
            override fun areContentsTheSame(
                oldItem: SeasonItem,
                newItem: SeasonItem
            ): Boolean {
                // The season itself is left out here because areItemsTheSame already compares it,
                // so only posters and progress decide whether to rebind.
                return (oldItem.posters == newItem.posters &&
                        oldItem.watchedProgress == newItem.watchedProgress)
            }

            override fun areItemsTheSame(
                oldItem: SeasonItem,
                newItem: SeasonItem
            ): Boolean {
                // Rows are identified by equality of the whole Season object.
                return oldItem.season == newItem.season
            }

            // lists the parts of the row that need to be rebound
            override fun getChangePayload(
                oldItem: SeasonItem,
                newItem: SeasonItem
            ): Any? {
                // For example, if only the progress changed, this returns [ProgressPayload] and
                // only bindStatus runs. If both changed, both markers are added.
                val diffList = mutableListOf<Any>()
                if (oldItem.watchedProgress != newItem.watchedProgress) {
                    diffList.add(DiffPayload.ProgressPayload)
                }
                if (oldItem.posters != newItem.posters) {
                    diffList.add(DiffPayload.WatchedPayload)
                }
                if (diffList.isEmpty()) {
                    return null //default is full rebind
                }
                return diffList
            }
        }
    }

}
