/*
 * Builds the main listings screen as a vertical RecyclerView of strips, each described by a
 * ListingConfig and drawn by MainScreenAdapter from a ListingsViewModel. When the view is created,
 * the seasonal configs are collected first, then the fixed set from buildItems, and all of them go
 * to the view model, whose combined data is submitted to the adapter. A second view model exposes
 * the Trakt auth state: when it reports Integrated, the two user-list strips are added, and on any
 * other state configs with the same ids are removed. Each strip's horizontal scroll position is
 * saved in the instance state, keyed by config id, and handed back to the adapter when the
 * fragment is recreated.
 */
package app.listings

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.initialscreen.listings.ListingsViewModel as FriendsRecentActivityViewModel
import app.initialscreen.listings.ListingConfig
import app.initialscreen.listings.MainScreenAdapter
import app.lists.RecentHistoryProvider
import app.model.ItemsWithPaging
import app.model.MediaType
import app.lorlavo.support.LanguageProvider
import app.showlist.TraktCollectionShowSource
import app.showlist.TraktNetflixShowSource
import app.showlist.TraktSearchShowSource
import app.showlist.TraktTrendingShowSource
import app.showlist.TraktUserListShowSource
import app.showlist.TmdbShowSource
import app.sources.CustomListMovieSource
import app.sources.TmdbDiscoverMovieSource
import app.sources.TmdbMovieSource
import app.sources.TraktCollectionMovieSource
import app.sources.TraktMovieSource
import app.sources.TraktTrendingMovieSource
import app.sources.TraktUserListMovieSource
import app.tmdb.model.TmdbClient
import app.trakt.TraktAuthRepository
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.R
import greenbits.moviepal.feature.search.simple.view.SimpleSearchActivity
import app.model.Medium
import greenbits.moviepal.ui.mediastrips.model.MediaProvider
import java.util.Calendar

class ListingsFragment : Fragment() {
    /**
     * Holds the strip configs and produces the combined list shown by the adapter; setupViews
     * scopes it to this fragment through ViewModelProvider.
     */
    private lateinit var listingsViewModel: FriendsRecentActivityViewModel

    private lateinit var mediaAdapter: MainScreenAdapter
    private lateinit var listingsRecyclerView: RecyclerView
    /**
     * Source of the Trakt auth state; it is created in onCreate so that it exists before
     * onCreateView starts observing it.
     */
    private lateinit var viewModel: ListingsStateViewModel
    /**
     * Collects configs for this fragment instance; the seasonal helpers add to it before
     * setupViews appends buildItems and passes the whole set to the view model.
     */
    private val items = HashSet<ListingConfig>()
    /**
     * Created on first use, so requireContext needs the fragment to be attached by then; the NONE
     * mode adds no locking and assumes access from a single thread.
     */
    private val analytics by lazy(LazyThreadSafetyMode.NONE) {
        FirebaseAnalytics.getInstance(requireContext())
    }

    private fun addNewYearItem() {
        val current = Calendar.getInstance()
        val month = current.get(Calendar.MONTH)
        val day = current.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH is compared with Calendar constants, so the window is any day of December
        // plus days 1 and 2 of January; a January day of 3 fails day <= 2 and adds nothing.
        if (month == Calendar.DECEMBER || (month == Calendar.JANUARY && day <= 2)) {
            val traktProvider = RecentHistoryProvider(ServiceLocator.instance.syncRepository)
            items.add(
                ListingConfig.CustomListsConfig(1, 0, 0, titleRes = R.string.borneo_watch_list, listsProvider = traktProvider)
            )
        }
    }

    private fun setupViews(view: View, savedInstanceState: Bundle?) {
        listingsRecyclerView = view.findViewById(R.id.list)
        val linearLayoutManager = LinearLayoutManager(requireContext())
        listingsRecyclerView.layoutManager = linearLayoutManager
        // With the item animator removed, submitted list changes appear without the default add,
        // move and change animations.
        listingsRecyclerView.itemAnimator = null
        val listingsViewModelFactory =
            FriendsRecentActivityViewModel.ListingsViewModelFactory(
                ServiceLocator.instance.configStore,
                ServiceLocator.instance.movieListRepository
            )

        // Scoping to the fragment lets the same view model, and the configs it holds, survive
        // configuration changes.
        listingsViewModel = ViewModelProvider(this, listingsViewModelFactory)
            .get(FriendsRecentActivityViewModel::class.java)

        // Must follow the seasonal helpers, which onCreateView runs first, so that their configs
        // are in the set passed to addConfigs.
        items.addAll(buildItems())
        listingsViewModel.addConfigs(items)
        // Passes the device language code obtained from LanguageProvider.
        listingsViewModel.setSearchQuery(LanguageProvider.getLanguageCode())
        mediaAdapter = MainScreenAdapter(listingsViewModel)
        if (savedInstanceState != null) {
            // This map was written by onSaveInstanceState and holds, per config id, the saved
            // state of that strip's layout manager.
            val states =
                savedInstanceState.getSerializable(KEY_SCROLL_STATES) as MutableMap<Int, Parcelable?>
            mediaAdapter.scrollStates = states
        }

        listingsRecyclerView.adapter = mediaAdapter

        // Keeps the list pinned to the top when a strip is inserted at the first visible position
        val adapterDataObserver: RecyclerView.AdapterDataObserver =
            object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    // Example: with position 0 first on screen, an insert at 0 would leave the old
                    // first strip in view; scrolling to 0 brings the new strip into view instead.
                    if (positionStart == linearLayoutManager.findFirstVisibleItemPosition()) {
                        linearLayoutManager.scrollToPosition(positionStart)
                    }
                }
            }

        mediaAdapter.registerAdapterDataObserver(adapterDataObserver)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so a rebuilt
        // view attaches a fresh observer.
        listingsViewModel.combinedData.observe(viewLifecycleOwner) { mediaAdapter.submitList(it) }
    }

    private fun addValentinesItem() {
        val current = Calendar.getInstance()
        val month = current.get(Calendar.MONTH)
        val day = current.get(Calendar.DAY_OF_MONTH)
        // Active from day 1 through day 14 of February; any other month, or a later day, adds
        // nothing.
        if (month == Calendar.FEBRUARY && day <= 14) {
            val traktProvider = CustomListMovieSource(ServiceLocator.instance.syncRepository)
            items.add(
                ListingConfig.MediaListingConfig(2, 0, 0, titleRes = R.string.valentines_sale, mediaFilter = traktProvider.wrapProvider())
            )
        }
    }

    // Widens a source to the common Medium provider type used by the listings
    @Suppress("UNCHECKED_CAST")
    private fun MediaProvider<*>?.wrapProvider(): MediaProvider<Medium> = this as MediaProvider<Medium>

    /**
     * Fixed strips, mostly in pairs that share a title resource, with the movie source first and
     * the show source second; ids 1, 2, 11 and 12 are not used here because the seasonal helpers
     * and handleState supply them.
     */
    private fun buildItems() = listOf(
        ListingConfig.MediaListingConfig(3, 0, 0, titleRes = R.string.popular_movies, mediaFilter = TmdbMovieSource(TmdbClient.instance.repository).wrapProvider()),
        ListingConfig.MediaListingConfig(4, 0, 0, titleRes = R.string.popular_movies, mediaFilter = TmdbShowSource(TmdbClient.instance.repository).wrapProvider()),
        ListingConfig.MediaListingConfig(
            5, R.drawable.baseline_compare_24, R.color.primaryDarkColor, R.string.classic_movies,
            mediaFilter = TmdbDiscoverMovieSource(
                TmdbClient.instance.repository,
                ServiceLocator.instance.preferencesRepository
            ).wrapProvider()
        ),
        ListingConfig.MediaListingConfig(
            6, R.drawable.baseline_compare_24, R.color.primaryDarkColor, R.string.classic_movies,
            mediaFilter = TraktNetflixShowSource(TraktClientHolder.instance.service).wrapProvider()
        ),
        ListingConfig.CustomListsConfig(7, 0, 0, titleRes = R.string.my_trakt_lists, listsProvider = CustomListsProvider(ServiceLocator.instance.syncRepository)),
        ListingConfig.MediaListingConfig(8, 0, 0, titleRes = R.string.my_trakt_movies, mediaFilter = TraktCollectionMovieSource(TraktClientHolder.instance.service).wrapProvider()),
        ListingConfig.MediaListingConfig(9, 0, 0, titleRes = R.string.my_trakt_movies, mediaFilter = TraktCollectionShowSource(TraktClientHolder.instance.service).wrapProvider()),
        ListingConfig.FriendsActivityConfig(10),
        ListingConfig.MediaListingConfig(13, 0, 0, titleRes = R.string.trakt_lists_title, mediaFilter = TraktMovieSource(TraktClientHolder.instance.service).wrapProvider()),
        ListingConfig.MediaListingConfig(14, 0, 0, titleRes = R.string.trakt_lists_title, mediaFilter = TraktSearchShowSource(TraktClientHolder.instance.service).wrapProvider()),
        ListingConfig.MediaListingConfig(15, 0, 0, titleRes = R.string.trending_movies, mediaFilter = TraktTrendingMovieSource(TraktClientHolder.instance.service).wrapProvider()),
        ListingConfig.MediaListingConfig(16, 0, 0, titleRes = R.string.trending_movies, mediaFilter = TraktTrendingShowSource(TraktClientHolder.instance.service).wrapProvider())
    )

    private fun handleState(authState: TraktAuthRepository.AuthState) {
        when (authState) {
            is TraktAuthRepository.AuthState.Integrated -> {
                // The Integrated state carries the access token, which is passed to both user-list
                // sources.
                val token = authState.accessToken
                listingsViewModel.addConfigs(
                    listOf(
                        ListingConfig.MediaListingConfig(11, 0, 0, titleRes = R.string.trakt_user_lists, mediaFilter = TraktUserListMovieSource(TraktClientHolder.instance.service, token).wrapProvider()),
                        ListingConfig.MediaListingConfig(12, 0, 0, titleRes = R.string.trakt_user_lists, mediaFilter = TraktUserListShowSource(TraktClientHolder.instance.service, token).wrapProvider())
                    )
                )
            }
            else -> {
                // Placeholder provider that reports a movie type and an empty page; it is used
                // only to build the configs with ids 11 and 12 that are passed to removeConfigs.
                val mock = object : MediaProvider<Medium> {
                    override val mediaType: MediaType
                        get() = MediaType.MOVIE
                    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
                        return Result.success(ItemsWithPaging(emptyList(), 0, 0, 0))
                    }
                }
                // Runs on every auth state other than Integrated, so the user-list strips that an
                // earlier Integrated state added are dropped.
                listingsViewModel.removeConfigs(
                    listOf(
                        ListingConfig.MediaListingConfig(11, 0, 0, titleRes = R.string.trakt_user_lists, mediaFilter = mock.wrapProvider()),
                        ListingConfig.MediaListingConfig(12, 0, 0, titleRes = R.string.trakt_user_lists, mediaFilter = mock.wrapProvider())
                    )
                )
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = ListingsStateViewModel.ListingsStateViewModelFactory()
        viewModel = ViewModelProvider(this, factory).get(ListingsStateViewModel::class.java)
        // Opting in makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_screen_menu, menu)
        val item = menu.findItem(R.id.action_search)
        // The !! throws if the search item in main_screen_menu has no icon.
        val drawable = item.icon!!
        // SRC_ATOP keeps the icon's shape and paints its visible pixels white.
        drawable.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_movie_list, container, false)
        addNewYearItem()
        addValentinesItem()
        // Views must be set up before auth state is observed, because handleState calls
        // listingsViewModel, which setupViews initialises.
        setupViews(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner) { handleState(it) }
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_search) {
            startActivity(Intent(requireContext(), SimpleSearchActivity::class.java))
            // Logged with no parameters after the search screen has been started.
            analytics.logEvent("text_search_selected", null)
        }
        // Every item, search included, falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val positionSet = mediaAdapter.scrollStates
        // Starting from a copy of the adapter's stored states keeps saved positions for strips
        // that are not currently bound; only the bound strips in the loop below overwrite their
        // entries.
        val scrollStates: HashMap<Int, Parcelable?> = HashMap(positionSet)
        val itemCount = mediaAdapter.getItemCount()
        // Store the horizontal scroll position of every strip that is currently bound
        for (i in 0 until itemCount) {
            // Returns null for positions that are not currently laid out, and the type check below
            // then skips them.
            val viewHolder = listingsRecyclerView.findViewHolderForAdapterPosition(i)
            if (viewHolder is MainScreenAdapter.MediaViewHolder) {
                val state = viewHolder.layoutManager.onSaveInstanceState()
                val items = mediaAdapter.items
                // Skips the entry when items is null or shorter than the adapter's item count.
                if (items != null && i < items.size) {
                    // Keyed by config id, the same key setupViews expects when it hands the
                    // restored map back to the adapter.
                    scrollStates[items[i].id] = state
                }
            }
        }

        // HashMap is Serializable, which putSerializable requires; setupViews reads the map back
        // under the same key.
        outState.putSerializable(KEY_SCROLL_STATES, scrollStates)
    }

    companion object {
        private const val KEY_SCROLL_STATES = "listings_states"
    }
}
