/*
 * Shows a Trakt user's watchlist as a horizontal row of titles with posters and reports the list
 * size to the hosting UserProfileActivity. onCreate builds a WatchlistViewModel from
 * service-locator dependencies and the user, and onCreateView wires the views and observes the
 * view model's state, switching among the loading, error, empty and content views. Posters load
 * lazily in two ways: binding an entry with no posters asks the view model for them, and each list
 * submission or forward scroll requests posters for entries beyond the last visible one. traktUser
 * must be set through create() or restored from the saved bundle before onCreate builds the
 * factory.
 */
package greenbits.moviepal.feature.traktuserprofile.view

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.di.ServiceLocator
import greenbits.moviepal.R
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import app.image.AltUrlBuilder
import app.image.ImageSize
import app.layout.nearestImageSizeByView
import app.model.TitleDetails
import app.model.TraktUser
import app.ui.ErrorMessages.getErrorMessage
import app.friends.viewmodel.WatchlistViewModel
import app.friends.viewmodel.WatchlistViewModel.WatchlistEntry
import app.friends.viewmodel.WatchlistViewModel.WatchlistState
import app.friends.viewmodel.WatchlistViewModel.WatchlistViewModelFactory

/**
 * Displays a given [TraktUser]'s watchlist. Should only be used within a [UserProfileActivity].
 */
class WatchlistFragment : Fragment() {

    private lateinit var viewModel: WatchlistViewModel
    /**
     * Set by create() for a new instance and restored from the "trakt_user" bundle entry on
     * re-creation; onCreate reads it for the factory, so it must be set before then.
     */
    private lateinit var traktUser: TraktUser
    private lateinit var adapter: WatchlistAdapter
    private lateinit var watchlistRecyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var watchlistIsEmptyView: View
    private lateinit var errorArea: ViewGroup
    private lateinit var retryButton: Button
    /**
     * Resolved on first access from the current fragment view, so it may only be read after
     * onCreateView has returned; NONE mode does no locking, so every access must stay on one
     * thread.
     */
    private val titleView: TextView by lazy(LazyThreadSafetyMode.NONE) { findTitleView() }
    /** The size of the loaded watchlist, or null while loading or after an error. */
    private var count: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh fragment has no saved state and relies on create() having set traktUser; the key
        // must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            traktUser = savedInstanceState.getSerializable("trakt_user") as TraktUser
        }

        val friendsRepository = ServiceLocator.movieListRepository
        val mediaImageCache = ServiceLocator.configStore
        val factory = WatchlistViewModelFactory(friendsRepository, mediaImageCache, traktUser)
        // A provider scoped to this fragment returns the stored view model across configuration
        // changes, so the factory only runs when none exists yet.
        viewModel = ViewModelProvider(this, factory).get(WatchlistViewModel::class.java)
        adapter = WatchlistAdapter(requireContext(), viewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_user_watchlist, container, /* attachToRoot= */ false)
        loadingIndicator = view.findViewById(R.id.loading)
        watchlistIsEmptyView = view.findViewById(R.id.empty)
        errorArea = view.findViewById(R.id.error_area)
        retryButton = view.findViewById(R.id.retry)

        // The recycler view must be assigned before observing, because every state callback
        // changes its visibility.
        setupRecyclerView(view)
        setupRetryButton()
        observeViewModel()
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (requireActivity() as UserProfileActivity).setWatchlistCount(count)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("trakt_user", traktUser)
    }

    private fun findTitleView(): TextView {
        return view!!.findViewById(R.id.error_title)
    }

    private fun observeViewModel() {
        // Tied to viewLifecycleOwner so the observer goes away with the view; any state that is
        // neither Success nor Error is shown as loading.
        viewModel.getState().observe(viewLifecycleOwner, { state ->
            when (state) {
                is WatchlistState.Success -> showContent(state)
                is WatchlistState.Error -> showError(state)
                else -> showLoading()
            }
        })
    }

    private fun showError(state: WatchlistState.Error) {
        watchlistRecyclerView.visibility = View.GONE
        loadingIndicator.visibility = View.GONE
        watchlistIsEmptyView.visibility = View.GONE
        errorArea.visibility = View.VISIBLE
        titleView.text = getErrorMessage(requireContext(), R.string.user_watchlist_error, state.error)
        // Clearing the count tells the activity there is no size to show; the nullable cast below
        // skips the update when the fragment is detached.
        count = null
        (activity as UserProfileActivity?)?.setWatchlistCount(count)
    }

    private fun showLoading() {
        watchlistRecyclerView.visibility = View.GONE
        loadingIndicator.visibility = View.VISIBLE
        watchlistIsEmptyView.visibility = View.GONE
        errorArea.visibility = View.GONE
        count = null
        (activity as UserProfileActivity?)?.setWatchlistCount(count)
    }

    private fun showContent(state: WatchlistState.Success) {
        // The list is diffed before it is applied; the post below runs later on the main thread,
        // after the items have been laid out, so layoutManager positions reflect the new list.
        adapter.submitList(state.watchlist)

        // Posted so that it runs after the submitted items have been laid out.
        watchlistRecyclerView.post { scheduleLoadMore(this) }

        loadingIndicator.visibility = View.GONE
        errorArea.visibility = View.GONE
        if (state.watchlist.isNotEmpty()) {
            watchlistRecyclerView.visibility = View.VISIBLE
            watchlistIsEmptyView.visibility = View.GONE
        } else {
            watchlistRecyclerView.visibility = View.GONE
            watchlistIsEmptyView.visibility = View.VISIBLE
        }
        // For example a Success with 12 entries reports 12, while an empty list reports 0 and
        // shows the empty view instead of the list.
        count = state.watchlist.size
        (activity as UserProfileActivity?)?.setWatchlistCount(count)
    }

    private fun setupRecyclerView(view: View) {
        watchlistRecyclerView = view.findViewById(R.id.watchlist)
        watchlistRecyclerView.isNestedScrollingEnabled = false
        watchlistRecyclerView.adapter = adapter
        watchlistRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only download additional items if scrolling forward.
                if (dx <= 0) {
                    return
                }
                // Posting moves the poster requests out of the scroll callback itself.
                recyclerView.post { triggerLoadMore(this@WatchlistFragment) }
            }
        })
        layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL,
            /* reverseLayout= */ false
        )
        watchlistRecyclerView.layoutManager = layoutManager
        // Tells RecyclerView that adapter changes never change the list's own size, so it can skip
        // a full relayout on updates.
        watchlistRecyclerView.setHasFixedSize(true)
    }

    private fun setupRetryButton() {
        retryButton.setOnClickListener { retryLoad(it) }
    }

    private fun retryLoad(view: View) {
        // Restarts the whole load; the result comes back through the state observer, which then
        // swaps the views.
        viewModel.loadWatchlist()
    }

    private fun loadMoreItems() {
        // Example: last visible position 4 with 3 attached children gives start 5 and count 6,
        // covering entries 5 to 10, clipped to itemCount. On an empty list the last visible
        // position is -1, so start is 0.
        val start = layoutManager.findLastVisibleItemPosition() + 1
        val count = layoutManager.childCount * 2

        adapter.pagedMovies(start, count).forEach(viewModel::loadPosters)
    }

    companion object {

        /**
         * traktUser is set directly on the instance rather than in arguments, so only
         * onSaveInstanceState carries it across re-creation.
         */
        fun create(traktUser: TraktUser): WatchlistFragment {
            return WatchlistFragment()
                .apply { this.traktUser = traktUser }
        }

        private fun scheduleLoadMore(watchlistFragment: WatchlistFragment) {
            watchlistFragment.loadMoreItems()
        }

        private fun triggerLoadMore(watchlistFragment: WatchlistFragment) {
            watchlistFragment.loadMoreItems()
        }
    }

    private class WatchlistAdapter(
        context: Context,
        private val viewModel: WatchlistViewModel
    ) : ListAdapter<WatchlistEntry, WatchlistAdapter.WatchlistViewHolder>(itemCallback) {

        /**
         * One drawable instance is shared as the placeholder by every row.
         */
        private val placeholder =
            ColorDrawable(ContextCompat.getColor(context, R.color.poster_placeholder_color))

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WatchlistViewHolder {
            val view: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.watchlist_entry, parent, /* attachToRoot= */ false)
            return WatchlistViewHolder(view)
        }

        override fun onBindViewHolder(holder: WatchlistViewHolder, position: Int) {
            bind(holder, position)
        }

        fun pagedMovies(start: Int, count: Int): Sequence<TitleDetails> {
            // The sequence is lazy: getItem runs only for indices from start up to count of them,
            // and a start at or past itemCount yields nothing.
            val entries = (start until itemCount)
                .asSequence()
                .take(count)
                .map { getItem(it) }
                // Only entries whose posters are not loaded yet.
                .filter { (_, posters) -> posters == null }

            return entries.map { it.movie }
        }

        private fun bind(
            holder: WatchlistViewHolder,
            position: Int
        ) {
            val item = getItem(position)
            val movie = item.movie
            val posters = item.posters

            bindTitle(holder, movie)
            bindPoster(holder, movie, posters)
        }

        private fun bindTitle(
            holder: WatchlistViewHolder,
            movie: TitleDetails
        ) {
            holder.title.text = movie.title
        }

        private fun bindPoster(
            holder: WatchlistViewHolder,
            movie: TitleDetails,
            posters: List<AltUrlBuilder>?
        ) {
            // When posters is null or empty, posterUrl is null, so Glide has no URL to fetch and
            // the placeholder stands in.
            val placeholderPosterOptions = RequestOptions()
                .placeholder(placeholder)

            val context = holder.itemView.context
            val posterUrl = posters
                ?.firstOrNull()

            Glide.with(context)
                .load(posterUrl?.buildUrl(nearestImageSizeByView(holder.poster, ImageSize.W342)))
                .thumbnail(Glide.with(context).load(posterUrl?.buildUrl(ImageSize.MINIMUM)))
                .apply(placeholderPosterOptions)
                .into(holder.poster)

            // Only null triggers a request; an empty list is treated as already loaded and is not
            // asked for again.
            if (posters == null) {
                viewModel.loadPosters(movie)
            }
        }

        inner class WatchlistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val title: TextView = itemView.findViewById(R.id.title)
            val poster: ImageView = itemView.findViewById(R.id.poster)

            init {
                itemView.setOnClickListener { onItemClick(it) }
            }

            private fun onItemClick(view: View) {
                // A position of -1 means the holder is not bound to an item, for example during a
                // pending update, and the click is then ignored; otherwise the entry's movie is
                // passed under the "movie" extra.
                bindingAdapterPosition.takeIf { it != -1 }
                    ?.let { this@WatchlistAdapter.getItem(it) }
                    ?.let { view.context.startActivity(Intent(view.context, MovieActivity::class.java).putExtra("movie", it.movie)) }
            }

        }

        companion object {

            /**
             * DiffUtil calls areItemsTheSame first and only checks areContentsTheSame for pairs it
             * judged the same; here identity is equality of posters and contents are equality of
             * movie.
             */
            private val itemCallback: DiffUtil.ItemCallback<WatchlistEntry> =
                object : DiffUtil.ItemCallback<WatchlistEntry>() {

                    override fun areItemsTheSame(
                        oldItem: WatchlistEntry,
                        newItem: WatchlistEntry
                    ): Boolean {
                        return oldItem.posters == newItem.posters
                    }

                    override fun areContentsTheSame(
                        oldItem: WatchlistEntry,
                        newItem: WatchlistEntry
                    ): Boolean {
                        return oldItem.movie == newItem.movie
                    }

                }

        }

    }

}
