/*
 * Builds the rows of a vertical list from ListingItem values: one row of recent Trakt friend
 * activity, horizontal strips of movies or shows, and a strip of custom lists. Each row kind has
 * its own view type and holder, and the holder's click and scroll callbacks send the row's id to
 * the view model. The row id links the pieces: submitList trims the set of ids already sent to
 * isReady, onViewRecycled saves a strip's scroll position under the id, and bindMediaItems
 * restores it once. The diff callback also compares rows by id.
 */
package app.initialscreen.listings

import android.content.Intent
import android.content.res.Resources
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.customlist.ui.CustomListAdapter
import app.brivilio.MediaAdapter as MediaStripAdapter
import app.brivilio.createMovieStrip
import app.brivilio.createShowStrip
import app.initialscreen.listings.ListingsViewModel as FriendsRecentActivityViewModel
import app.model.MediaType
import app.lorlavo.support.Result
import app.ui.history.TraktSyncAdapter
import app.ui.history.model.ListEntry
import app.ui.ErrorMessages
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity

/**
 * The list diff runs through ListAdapter with diffCallback, so rows keep their holders across
 * updates when their ids match.
 */
class MainScreenAdapter(private val viewModel: FriendsRecentActivityViewModel) :
        ListAdapter<ListingItem, RecyclerView.ViewHolder>(diffCallback) {

    /**
     * Holds the last list passed to submitList, including null, set after the adapter has started
     * diffing it.
     */
    var items: List<app.initialscreen.listings.ListingItem>? = null
        private set

    /**
     * Maps a row id to its horizontal strip's layout state; filled when a strip holder is recycled
     * and emptied for that id on the next bind.
     */
    var scrollStates = mutableMapOf<Int, Parcelable?>()
    /**
     * Ids of media rows for which isReady has already been called from bindMediaItems; trimmed in
     * submitList.
     */
    private val requestedIds = mutableSetOf<Int>()

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is MediaViewHolder) {
            // NO_POSITION here means the row has already left the adapter, so no state is saved
            // for it.
            val position = holder.bindingAdapterPosition

            if (position != RecyclerView.NO_POSITION) {
                val item = getItem(position)
                // Saved under the row id, not the position, so the state follows the row if rows
                // above it are added or removed.
                scrollStates[item.id] = holder.layoutManager.onSaveInstanceState()
            }
        }
    }

    override fun submitList(list: List<app.initialscreen.listings.ListingItem>?) {
        super.submitList(list)
        items = list

        // Forget ids that are no longer part of the list
        val oldIds = requestedIds.toList()
        // A null list counts as empty and clears every id. Example: requested {1, 2, 3} and new
        // ids [2, 3, 4] remove only 1; id 4 is added when its row is bound.
        val newIds = list?.map { it.id } ?: listOf()
        requestedIds.removeAll(oldIds.subtract(newIds))
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        // Any MediaItemsItem whose type is not MOVIE gets the shows view type, but bindMediaTitle
        // throws for any type other than MOVIE and SHOW.
        return when (item) {
            is ListingItem.FriendsActivityItem -> VIEW_TYPE_TRAKT_SYNC
            is ListingItem.MediaItemsItem -> {
                when (item.mediaType) {
                    MediaType.MOVIE -> VIEW_TYPE_MEDIA_ITEM_MOVIES
                    else -> VIEW_TYPE_MEDIA_ITEMS_SHOWS
                }
            }
            is ListingItem.CustomListsItem -> VIEW_TYPE_CUSTOM_LISTS
            else -> {
                throw RuntimeException("Unhandled item ${item::class.java.name}")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // The casts depend on getItemViewType having picked the holder kind for the same item
        // class.
        when (item) {
            is ListingItem.FriendsActivityItem -> bindTraktState(holder as TraktSyncViewHolder, item.activity)
            is ListingItem.MediaItemsItem -> bindMediaItems(holder as MediaViewHolder, item)
            is ListingItem.CustomListsItem -> bindHeaderItem(holder as CustomListsViewHolder, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The three strip view types inflate the same layout and differ only in the holder class
        // and the strip adapter it creates.
        return when (viewType) {
            VIEW_TYPE_MEDIA_ITEM_MOVIES -> MoviesViewHolder(inflater.inflate(R.layout.medium_strip_container,
                    parent, false))
            VIEW_TYPE_TRAKT_SYNC -> TraktSyncViewHolder(inflater.inflate(R.layout.view_trakt_sync_switcher,
                    parent, false))
            VIEW_TYPE_MEDIA_ITEMS_SHOWS -> ShowsViewHolder(inflater.inflate(R.layout.medium_strip_container,
                    parent, false))
            VIEW_TYPE_CUSTOM_LISTS -> CustomListsViewHolder(inflater.inflate(R.layout.medium_strip_container, parent,
                    false))
            else -> throw RuntimeException("Unhandled view type $viewType")
        }
    }

    /**
     * Each state shows exactly one of the five views: a non-empty Success shows the activity list,
     * an empty one shows emptyView, Error shows the status box with a message, Loading shows
     * progressContainer, and null shows the bare progress bar.
     */
    private fun bindTraktState(holder: TraktSyncViewHolder, itemState: Result<List<ListEntry>>?) {
        // Everything is hidden first because the holder may be rebound from a different state and
        // keep the old visibility.
        holder.recyclerView.visibility = View.GONE
        holder.emptyView.visibility = View.GONE
        holder.statusContainer.visibility = View.GONE
        holder.progressContainer.visibility = View.GONE
        holder.progressBar.visibility = View.GONE

        when (itemState) {
            is Result.Success -> {
                if (itemState.result.isNotEmpty()) {
                    holder.recyclerView.visibility = View.VISIBLE
                    holder.adapter.submitList(itemState.result)
                } else {
                    holder.emptyView.visibility = View.VISIBLE
                }
            }
            is Result.Error -> {
                holder.statusContainer.visibility = View.VISIBLE
                // Loading shows progressContainer, which holds the button that opens the OAuth
                // screen. The status box shown on error holds the button that asks the view model
                // to refresh this row.
                holder.messageView.text = ErrorMessages.buildErrorMessage(holder.itemView.context, null, itemState.error)
            }
            is Result.Loading -> {
                holder.progressContainer.visibility = View.VISIBLE
            }
            else -> {
                holder.progressBar.visibility = View.VISIBLE
            }
        }
    }

    private fun bindMediaIcon(holder: MediaViewHolder, item: ListingItem.MediaItemsItem) {
        // An icon resource id of 0 means the row has no icon. Both branches set visibility because
        // a reused holder may still show the previous row's icon.
        if (item.icon != 0) {
            holder.iconView.visibility = View.VISIBLE

            val ctx = holder.itemView.context

            holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(ctx.resources, item.icon, ctx.theme))
            // iconColor is a color resource resolved against the current theme and applied as a
            // tint over the drawable.
            holder.iconView.setColorFilter(ResourcesCompat.getColor(ctx.resources, item.iconColor, ctx.theme))
        } else {
            holder.iconView.visibility = View.GONE
        }
    }

    private fun bindMediaItems(holder: MediaViewHolder, item: ListingItem.MediaItemsItem) {
        val media = item.mediumItems

        // add returns true only the first time an id is seen since it last left the list, so
        // isReady is called once per row, not on every rebind.
        if (requestedIds.add(item.id)) {
            viewModel.isReady(item.id)
        }

        // The state saved when this row's holder was recycled is taken once, so a later rebind of
        // the same holder keeps the position the user has scrolled to since. Restoring is posted so
        // it runs after the strip has been laid out with its new items; without a saved state
        // nothing is posted.
        scrollStates.remove(item.id)?.let { scrollState ->
            holder.itemView.post {
                holder.layoutManager.onRestoreInstanceState(scrollState)
            }
        }

        val res = holder.itemView.resources
        bindMediaIcon(holder, item)
        // The row's own title string goes into the subtitle view, and bindMediaTitle puts the
        // generic Movies or Shows label into the title view.
        holder.subtitleView.text = res.getString(item.title)
        bindMediaTitle(holder, res, item)
        holder.mediaAdapter.submitList(media)
    }

    private fun bindMediaTitle(holder: MediaViewHolder, res: Resources, item: ListingItem.MediaItemsItem) {
        // Throws for a media type other than MOVIE or SHOW.
        holder.titleView.setText(
                when (item.mediaType) {
                    MediaType.MOVIE -> res.getString(R.string.movies)
                    MediaType.SHOW -> res.getString(R.string.shows)
                    else -> throw RuntimeException("Unhandled media type ${item.mediaType}")
                }
        )
    }

    private fun bindHeaderItem(holder: CustomListsViewHolder, item: ListingItem.CustomListsItem) {
        val ctx = holder.itemView.context

        // The row's title is a string resource id resolved with the holder's context.
        holder.titleView.text = ctx.resources.getString(item.title)
        holder.adapter.submitList(item.customLists)
    }

    inner class CustomListsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This holder reuses the strip layout's label view as its title.
         */
        val titleView = itemView.findViewById<TextView>(R.id.labelTextView)

        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerView)

        /**
         * bindingAdapterPosition is read when the click happens, so it names the row the holder
         * shows at that moment. While the holder is detached it is NO_POSITION, and the click is
         * dropped.
         */
        val adapter = CustomListAdapter {
            val position = bindingAdapterPosition

            if (position != RecyclerView.NO_POSITION) {
                val item = getItem(position)
                viewModel.setCustomList(item.id, it)
            }
        }

        init {
            // The custom lists scroll horizontally, and with nested scrolling off and no item
            // animator, list changes apply without animation.
            val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.layoutManager = layoutManager
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = adapter
            recyclerView.itemAnimator = null
        }
    }

    inner class TraktSyncViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The activity adapter is created once per holder, and bindTraktState only submits new
         * entries to it.
         */
        internal val adapter = TraktSyncAdapter(itemView.context)

        val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerView)
        val emptyView: View = itemView.findViewById(R.id.emptyLayout)

        val statusContainer: View = itemView.findViewById(R.id.info)
        val messageView: TextView = statusContainer.findViewById(R.id.messageTextView)
        val actionButton: Button = statusContainer.findViewById(R.id.primaryButton)

        val progressContainer: View = itemView.findViewById(R.id.trakt_auth_progress)
        val connectButton: Button = progressContainer.findViewById(R.id.connectButton)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        init {
            val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            recyclerView.itemAnimator = null

            // Opens the OAuth integration screen directly from the item view's context, without
            // the view model.
            connectButton.setOnClickListener {
                val ctx = itemView.context
                ctx.startActivity(Intent(ctx, IntegrateTraktOAuthActivity::class.java))
            }

            actionButton.setOnClickListener {
                val position = bindingAdapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    val item = getItem(position)
                    // Retries by row id, which covers the error state where this button is shown.
                    viewModel.refreshFriendsActivity(item.id)
                }
            }
        }
    }

    /**
     * The properties are declared before the init block, so they are set before setupRecycler
     * reads layoutManager and mediaAdapter. Calling it from the base class constructor would read
     * them before they are initialized.
     */
    inner class ShowsViewHolder(itemView: View) : MediaViewHolder(itemView) {
        override val iconView = itemView.findViewById<ImageView>(R.id.iconView)
        override val titleView = itemView.findViewById<TextView>(R.id.titleTextView)
        override val subtitleView = itemView.findViewById<TextView>(R.id.labelTextView)

        /**
         * Each holder owns its layout manager so onViewRecycled and bindMediaItems can save and
         * restore this strip's position.
         */
        override val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)

        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        /**
         * The first callback passes the tapped medium to setMedium, and the second passes one for
         * setMediumDetails, both keyed by the outer row's id.
         */
        override val mediaAdapter = createShowStrip(itemView.context, {
            val position = bindingAdapterPosition

            if (position != RecyclerView.NO_POSITION) {
                viewModel.setMedium(getItem(position).id, it)
            }
        }, {
            val position = bindingAdapterPosition

            if (position != RecyclerView.NO_POSITION) {
                viewModel.setMediumDetails(getItem(position).id, it)
            }
        })

        init {
            setupRecycler(recyclerView)
        }
    }

    inner class MoviesViewHolder(itemView: View) : MediaViewHolder(itemView) {
        override val iconView = itemView.findViewById<ImageView>(R.id.iconView)
        override val titleView = itemView.findViewById<TextView>(R.id.titleTextView)
        override val subtitleView = itemView.findViewById<TextView>(R.id.labelTextView)

        override val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)

        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        /**
         * Same wiring as ShowsViewHolder, but with the movie strip factory.
         */
        override val mediaAdapter = createMovieStrip(itemView.context, {
            val position = bindingAdapterPosition

            if (position != RecyclerView.NO_POSITION) {
                viewModel.setMedium(getItem(position).id, it)
            }
        }, {
            val position = bindingAdapterPosition

            if (position != RecyclerView.NO_POSITION) {
                viewModel.setMediumDetails(getItem(position).id, it)
            }
        })

        init {
            setupRecycler(recyclerView)
        }
    }

    /**
     * Shared shape of the movie and show strip holders. Subclasses must provide every abstract
     * view and call setupRecycler from their own init block.
     */
    abstract inner class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract val iconView: ImageView
        abstract val titleView: TextView
        abstract val subtitleView: TextView
        abstract val layoutManager: LinearLayoutManager
        abstract val mediaAdapter: MediaStripAdapter<*>

        protected fun setupRecycler(recyclerView: RecyclerView) {
            recyclerView.layoutManager = layoutManager
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = mediaAdapter
            recyclerView.itemAnimator = null

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Only forward scrolling (positive dx, toward the end of the horizontal strip)
                    // is handled.
                    if (dx > 0) {
                        val position = bindingAdapterPosition

                        if (position != RecyclerView.NO_POSITION) {
                            val totalItems = layoutManager.itemCount
                            val lastVisible = layoutManager.findLastVisibleItemPosition()
                            // The cast holds because only MediaItemsItem rows get a
                            // MediaViewHolder.
                            val item = getItem(position) as ListingItem.MediaItemsItem

                            // Near the end of the strip: ask for more items
                            if (lastVisible > totalItems - 10 && viewModel.isReady(item.id)) {
                                val firebase = FirebaseAnalytics.getInstance(itemView.context)

                                when (item.mediaType) {
                                    MediaType.SHOW -> firebase.logEvent("init_screen_more_shows_request", null)
                                    MediaType.MOVIE -> firebase.logEvent("init_screen_more_movies_request", null)
                                    else -> throw RuntimeException("Unhandled adapter: ${mediaAdapter::class.java.simpleName}")
                                }
                            }

                            // This runs on every forward scroll. If no item is fully visible,
                            // findLastCompletelyVisibleItemPosition returns NO_POSITION (-1), so
                            // the start index is 0. With last fully visible index 4, the strip is
                            // asked for items from index 5 with a second argument of 1, and the
                            // first result, if any, goes to setMedium.
                            mediaAdapter
                                    .itemsFrom(layoutManager.findLastCompletelyVisibleItemPosition() + 1, 1)
                                    .firstOrNull()
                                    ?.also { viewModel.setMedium(item.id, it) }
                        }
                    }
                }
            })
        }
    }

    companion object {
        /**
         * Values used by getItemViewType and onCreateViewHolder; a new row kind needs a constant
         * in both methods.
         */
        private const val VIEW_TYPE_TRAKT_SYNC = 1
        private const val VIEW_TYPE_MEDIA_ITEM_MOVIES = 2
        private const val VIEW_TYPE_MEDIA_ITEMS_SHOWS = 3
        private const val VIEW_TYPE_CUSTOM_LISTS = 4

        private val diffCallback = object : DiffUtil.ItemCallback<ListingItem>() {
            // Rows count as the same row when their ids match, which lets a changed row keep its
            // holder and the id-keyed scroll state. Contents are compared with equals to decide
            // whether the row is rebound.
            override fun areItemsTheSame(oldItem: ListingItem, newItem: ListingItem) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: ListingItem, newItem: ListingItem) = oldItem == newItem
        }
    }
}
