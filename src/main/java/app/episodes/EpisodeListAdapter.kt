/*
 * Binds each EpisodeItem (an episode, its stills, a seen status and a watchlist status) into an
 * item_episode row, and turns taps on the row into calls on the view model or the fragment. The
 * diff callback matches rows by traktId. When a row's contents differ, it builds a list of marker
 * objects naming the parts that changed. The three-argument onBindViewHolder unpacks those lists
 * and reruns only the matching bind helpers. Click handlers look up the holder's current adapter
 * position before they read the item.
 */
package app.episodes

import android.content.DialogInterface
import android.content.Intent
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.episodes2.EpisodeListViewModel
import app.episodes2.EpisodeListViewModel.EpisodeItem
import app.model.Episode
import app.model.SeenStatus
import app.model.Show
import app.model.WatchlistStatus
import app.ui.PosterLoader
import greenbits.moviepal.R
import app.url.StillUrlBuilder
import greenbits.moviepal.feature.tvshowdetails.episode.episode.view.EpisodeActivity
import java.text.DecimalFormat
import java.time.Instant

/**
 * The show is used only as an extra for EpisodeActivity, and the fragment only receives the
 * unseen-indicator tap.
 */
class EpisodeListAdapter internal constructor(
    private val show: Show,
    private val viewModel: EpisodeListViewModel,
    private val fragment: SeasonEpisodesFragment
) :
    ListAdapter<EpisodeItem, EpisodeListAdapter.EpisodeViewHolder>(
        DIFF_CALLBACK
    ) {
    /**
     * These marker objects travel inside the list returned by getChangePayload, and each one
     * selects a single bind helper to rerun.
     */
    object TextChangePayload
    object SeenChangePayload
    object ImageChangePayload
    object WatchlistChangePayload

    private fun getEpisode(position: Int): EpisodeItem {
        return getItem(position)
    }

    /**
     * The season/episode label puts the season number before an x and pads the episode number
     * through TWO_DIGIT_FORMAT, so season 3 episode 7 shows as 3x07.
     */
    private fun bindText(holder: EpisodeViewHolder, episode: Episode) {
        holder.titleView.text = episode.title
        holder.seasonEpisodeView.text = ("${episode.season}x" + TWO_DIGIT_FORMAT.format(episode.number))

        val date = episode.firstAired
        // The air date is shown relative to now at day resolution, for example as yesterday or in
        // 3 days. An episode with no first-air date gets an empty string.
        val airDateText =
            date?.let { // null test
                DateUtils.getRelativeTimeSpanString(
                    it.toInstant().toEpochMilli(),
                    Instant.now().toEpochMilli(),
                    DateUtils.DAY_IN_MILLIS
                )
            } ?: ""

        holder.airDateView.text = airDateText
        holder.descriptionView.text = episode.overview
    }

    /**
     * Passes the stills list, which may be null, to PosterLoader, together with a callback that
     * asks the view model to load stills for this episode.
     */
    private fun bindThumbnail(
        holder: EpisodeViewHolder,
        episode: Episode,
        stills: List<StillUrlBuilder>?
    ) {
        PosterLoader.loadPosterImageWithCallback(holder.thumbnailView, stills) { persistShow(episode) }
    }

    /**
     * Only forwards to loadEpisodeStills, and it is the callback that bindThumbnail registers.
     */
    private fun persistShow(episode: Episode) {
        viewModel.loadEpisodeStills(episode)
    }

    /**
     * Exactly one indicator is visible: SEEN shows seenIndicator, and every other status shows
     * unseenIndicator.
     */
    private fun bindSeenState(holder: EpisodeViewHolder, seen: SeenStatus) {
        if (seen == SeenStatus.SEEN) {
            holder.unseenIndicator.visibility = View.GONE
            holder.seenIndicator.visibility = View.VISIBLE
        } else {
            holder.unseenIndicator.visibility = View.VISIBLE
            holder.seenIndicator.visibility = View.GONE
        }
    }

    /**
     * Only IN_WATCHLIST shows removeButton, and any other status shows addButton, so the two never
     * appear together.
     */
    private fun bindWatchlistState(holder: EpisodeViewHolder, watchlist: WatchlistStatus) {
        if (watchlist === WatchlistStatus.IN_WATCHLIST) {
            holder.addButton.visibility = View.GONE
            holder.removeButton.visibility = View.VISIBLE
        } else {
            holder.addButton.visibility = View.VISIBLE
            holder.removeButton.visibility = View.GONE
        }
    }


    /**
     * This is the full bind and runs all four helpers. The destructuring follows EpisodeItem's
     * component order: episode, stills, seen status, watchlist status.
     */
    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val (episode, stills, seenStatus, watchlistStatus) = getEpisode(position)

        bindText(holder, episode)
        bindThumbnail(holder, episode, stills)
        bindSeenState(holder, seenStatus)
        bindWatchlistState(holder, watchlistStatus)
    }

    override fun onBindViewHolder(
        holder: EpisodeViewHolder,
        position: Int,
        payloads: List<Any?>
    ) {
        // An empty list means a full rebind, and the base class then delegates to the two-argument
        // overload.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        val (episode, stills, seenStatus, watchlistStatus) = getEpisode(position)
        // Each payload is the ArrayList built by getChangePayload. Several can pile up for one row
        // before it is rebound, so they are flattened and a helper may run more than once.
        for (payload in payloads.flatMap { it as List<Any> }) {
            when (payload) {
                is TextChangePayload -> bindText(holder, episode)
                is SeenChangePayload -> bindSeenState(holder, seenStatus)
                is WatchlistChangePayload -> bindWatchlistState(holder, watchlistStatus)
                is ImageChangePayload -> bindThumbnail(holder, episode, stills)
            }
        }
    }

    /**
     * The row is inflated with attachToRoot false because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        return EpisodeViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.item_episode,
                parent,
                false
            ))
    }

    /**
     * Views are looked up once per inflated row, and init wires the listeners once. A recycled
     * holder therefore acts on whatever item it shows at the moment of the tap.
     */
    inner class EpisodeViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.item_episode_title_text)
        val seasonEpisodeView: TextView = itemView.findViewById(R.id.item_episode_number_text)
        val airDateView: TextView = itemView.findViewById(R.id.item_episode_date_text)
        val thumbnailView: ImageView = itemView.findViewById(R.id.item_episode_image)
        val descriptionView: TextView = itemView.findViewById(R.id.item_episode_description)
        val unseenIndicator: View = itemView.findViewById(R.id.item_episode_unseen_indicator)
        val seenIndicator: View = itemView.findViewById(R.id.item_episode_seen_indicator)
        val addButton: View = itemView.findViewById(R.id.item_episode_add_button)
        val removeButton: View = itemView.findViewById(R.id.item_episode_remove_button)

        init {
            setUpUnseenListener()
            setUpOptionsListener()
            setUpSeenListener()
            setUpAddListener()
            itemView.setOnClickListener { container: View ->
                openEpisode(
                    this,
                    container
                )
            }
        }

        /**
         * NO_POSITION means the holder has no current adapter position, for example while it is
         * being removed, so the tap is ignored. The show and episode go into the intent under the
         * keys show and episode.
         */
        private fun openEpisode(holder: EpisodeViewHolder, container: View) {
            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            container.context.startActivity(
                Intent(container.context, EpisodeActivity::class.java)
                    .putExtra("show", show)
                    .putExtra("episode", getEpisode(position).episode)
            )
        }

        /**
         * Wires addButton, which is visible when the episode is not in the watchlist, to marking
         * the episode seen.
         */
        private fun setUpSeenListener() {
            addButton.setOnClickListener { container: View ->
                onSeenClicked(
                    this,
                    container
                )
            }
        }

        private fun onSeenClicked(holder: EpisodeViewHolder, container: View) {
            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            viewModel.markEpisodeSeen(getEpisode(position).episode)
        }

        /**
         * This tap changes no state here; it asks the fragment to choose a watch date for the
         * episode.
         */
        private fun setUpUnseenListener() {
            unseenIndicator.setOnClickListener { container: View ->
                onUnseenClicked(
                    this,
                    container
                )
            }
        }

        private fun onUnseenClicked(holder: EpisodeViewHolder, container: View) {
            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            val episode = getEpisode(position).episode
            fragment.chooseWatchDate(episode)
        }

        /**
         * The seen indicator opens a confirmation dialog instead of acting at once.
         */
        private fun setUpOptionsListener() {
            seenIndicator.setOnClickListener { container: View ->
                onOptionsClicked(
                    this,
                    container
                )
            }
        }

        private fun onOptionsClicked(holder: EpisodeViewHolder, container: View) {
            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            // The episode is captured when the dialog opens, and its current index is looked up
            // again on confirm, so the list may change while the dialog is open.
            val episodeId = getEpisode(position).episode.traktId
            AlertDialog.Builder(holder.itemView.context)
                .setTitle(R.string.str_remove_episode_title)
                .setPositiveButton(R.string.str_remove) { dialog: DialogInterface, which: Int ->
                    val current = currentList.indexOfFirst { it.episode.traktId == episodeId }
                    // indexOfFirst returns -1 when the episode has left currentList, and the
                    // confirm then does nothing.
                    if (current != -1) {
                        onRemoveConfirmed(dialog, which, current)
                    }
                }
                .setNegativeButton(R.string.str_cancel) { dialog: DialogInterface, which: Int ->
                    onRemoveCancelled(
                        dialog,
                        which
                    )
                }.show()
        }

        /**
         * The position is the index freshly looked up in currentList, not the holder's position,
         * and dialog and which are not read.
         */
        private fun onRemoveConfirmed(dialog: DialogInterface, which: Int, position: Int) {
            viewModel.removeFromWatchlist(getEpisode(position).episode)
        }

        /**
         * Nothing else is needed on cancel, since AlertDialog buttons dismiss the dialog on their
         * own.
         */
        private fun onRemoveCancelled(dialog: DialogInterface, which: Int) { // no-op
        }

        /**
         * Wires removeButton, which is visible for watchlisted episodes, to marking the episode
         * unseen.
         */
        private fun setUpAddListener() {
            removeButton.setOnClickListener { container: View ->
                onAddClicked(
                    this,
                    container
                )
            }
        }

        private fun onAddClicked(holder: EpisodeViewHolder, container: View) {
            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            viewModel.markEpisodeUnseen(getEpisode(position).episode)
        }

    }

    companion object {
        /**
         * The 00 pattern pads to at least two digits and never truncates: 5 becomes 05, and 112
         * stays 112.
         */
        private val TWO_DIGIT_FORMAT = DecimalFormat("00")
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<EpisodeItem> =
            object : DiffUtil.ItemCallback<EpisodeItem>() {

                // This is consulted only for pairs that areItemsTheSame matched, and equality of
                // the whole item decides whether the row is rebound at all.
                override fun areContentsTheSame(oldItem: EpisodeItem, newItem: EpisodeItem): Boolean {
                    return oldItem == newItem
                }

                // Identity is the traktId, so an episode whose fields change keeps its row and is
                // dispatched as a change, not as a removal plus an insertion.
                override fun areItemsTheSame(oldItem: EpisodeItem, newItem: EpisodeItem): Boolean {
                    return oldItem.episode.traktId == newItem.episode.traktId
                }

                // Example: a seen status that flips while the stills also change yields
                // [SeenChangePayload, ImageChangePayload]. When the watchlist status changes, the
                // else branch is skipped, so a stills change then adds no image payload.
                override fun getChangePayload(oldItem: EpisodeItem, newItem: EpisodeItem): Any? {
                    val changePayloads = ArrayList<Any>()
                    if (oldItem.episode != newItem.episode) {
                        changePayloads.add(TextChangePayload)
                    }
                    if (oldItem.seenStatus !== newItem.seenStatus) {
                        changePayloads.add(SeenChangePayload)
                    }
                    if (oldItem.watchlistStatus !== newItem.watchlistStatus) {
                        changePayloads.add(WatchlistChangePayload)
                    } else if (oldItem.stills != newItem.stills) {
                        changePayloads.add(ImageChangePayload)
                    }
                    // A null payload dispatches the change without a payload, so the row receives
                    // an empty payload list and is fully rebound.
                    return if (changePayloads.isEmpty()) null else changePayloads
                }
            }
    }
}
