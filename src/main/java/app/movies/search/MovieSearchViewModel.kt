/*
 * Pages through movie search results for one SearchOptions, filtering and de-duplicating each page
 * before appending it to a growing list. Each request picks a source: a watch-region repository
 * lookup when the options ask for Netflix availability, otherwise a popular-movies query through
 * the Trakt API service. A source fetches one page, reports whether it was the last, and builds a
 * FilterGroup that drops seen or hidden movies as the options request. Paging state is updated
 * inside viewModelScope coroutines after each fetch, and fetchMediaItems turns that state into a
 * Result.
 */
package app.movies.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.di.ServiceLocator
import app.filter.FilterGroup
import app.forecast.MediaSyncViewModel
import app.media.PopularMoviesParams
import app.model.ItemsWithPaging
import app.model.SearchOptions
import app.model.TitleDetails
import app.lorlavo.support.Result
import app.omdb.data.OmdbClientProvider
import app.omdb.data.OmdbRepository
import app.trakt.MovieListRepository
import app.trakt.RatingsSyncRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import app.trakt.WatchRegionStore
import app.trakt.WatchlistRepository
import images.ImageRepository
import java.util.Collections
import kotlinx.coroutines.launch
import movies.filter.HiddenMovieFilter
import movies.filter.SeenMovieFilter

class MovieSearchViewModel(
    private val traktApiService: TraktApiService,
    private val searchOptions: SearchOptions,
    private val seenMoviesRepository: TraktSeenRepository,
    private val traktStoreRepository: TraktAuthRepository,
    private val hiddenMoviesRepository: MovieListRepository,
    private val watchCountryRepository: WatchRegionStore,
    movieWatchlistRepository: WatchlistRepository,
    ratingsRepository: RatingsSyncRepository,
    mediaImageCache: ImageRepository,
    omdbApiService: OmdbRepository
) : MediaSyncViewModel(traktStoreRepository, movieWatchlistRepository, seenMoviesRepository, ratingsRepository, null, mediaImageCache, traktApiService, omdbApiService) {

    /**
     * A page source returns the page's items paired with true when no later page exists, plus the
     * filters to apply to those items.
     */
    private interface SearchSource {
        suspend fun fetchPage(): Pair<List<TitleDetails>, Boolean>
        suspend fun buildSources(): FilterGroup
    }

    /**
     * The last page loaded successfully; 0 means nothing has loaded yet, so the next request asks
     * for page 1.
     */
    private var currentPage = 0
    private var loading = false
    private var exhausted = false

    /**
     * Holds the Trakt ids of every movie already delivered, so a movie repeated across pages, or
     * within one page, appears only once.
     */
    private val seenIds = Collections.synchronizedSet(HashSet<Int>())
    private val results: MutableList<TitleDetails> = ArrayList()

    @Volatile
    private var lastItemTitle: String? = null
    private var error: Exception? = null

    /**
     * The first page is requested as soon as the view model is built.
     */
    init {
        super.startObservers()
        refreshAll()
        loadNextPage()
    }

    override fun canLoadMore(): Boolean {
        return !exhausted
    }

    override fun loadNextPage() {
        requestNextPage()
    }

    private fun requestNextPage() {
        // The loading flag blocks overlapping requests: it is set here, before the coroutine
        // starts, and cleared only in loadMovies or in the failure path.
        if (loading || exhausted) return

        loading = true
        val page = currentPage + 1

        // The source is chosen again on every request, but the options are fixed for this view
        // model, so every page uses the same kind of source.
        val source: SearchSource = if (searchOptions.isAvailableOnNetflix) {
            RepositorySearchSource(page)
        } else {
            ApiSearchSource(page)
        }

        viewModelScope.launch {
            try {
                val (newMovies, lastPage) = source.fetchPage()
                lastItemTitle = newMovies.firstOrNull()?.tagline

                val filters: FilterGroup = source.buildSources()
                val filteredMovies = newMovies.filter { filters.matchesAll(it) }
                // Skip movies already delivered on an earlier page
                val newItems = filteredMovies.filter { seenIds.add(it.traktId.id) }

                loadMovies(newItems, page, lastPage)
            } catch (e: Exception) {
                // currentPage is not advanced on failure, so the next loadNextPage call retries
                // the same page.
                viewModelScope.launch {
                    loading = false
                    // Only a first-page failure is surfaced as an error; a later failure just
                    // allows another attempt while keeping the results already shown.
                    if (page == 1) {
                        error = e
                        mutableResults.value = buildResults()
                    }
                }
            }
        }
    }

    private fun loadMovies(list: List<TitleDetails>, page: Int, lastPage: Boolean) {
        viewModelScope.launch {
            loading = false
            // For example, a source reporting page 3 of 3 sets exhausted, after which canLoadMore
            // is false and requestNextPage returns at once.
            exhausted = lastPage
            currentPage = page

            results.addAll(list)
            mutableResults.value = buildResults()
        }
    }

    /**
     * A recorded error takes precedence; otherwise null means no page has loaded yet, and success
     * hands back the accumulated results list itself.
     */
    override suspend fun fetchMediaItems(): Result<List<TitleDetails>>? {
        if (error != null) {
            return Result.Error(error!!)
        }
        return if (currentPage == 0) {
            null
        } else {
            Result.Success(results)
        }
    }

    private inner class RepositorySearchSource(private val page: Int) : SearchSource {
        override suspend fun fetchPage(): Pair<List<TitleDetails>, Boolean> {
            val movies: ItemsWithPaging<TitleDetails> = watchCountryRepository.getProviders(page, searchOptions)
            // The page counts as the last once the reported page reaches totalPages, which also
            // holds for an empty result with totalPages 0.
            return Pair(movies.items, movies.page >= movies.totalPages)
        }

        override suspend fun buildSources(): FilterGroup {
            val filters = FilterGroup()
            if (searchOptions.excludeItemsSeenBy.isNotEmpty()) {
                filters.addFilter(SeenMovieFilter(seenMoviesRepository, searchOptions))
            }
            if (searchOptions.excludeHiddenMovies) {
                filters.addFilter(HiddenMovieFilter(traktStoreRepository, hiddenMoviesRepository))
            }
            return filters
        }
    }

    /**
     * The query parameters are built once, when the source is created, from the page number and
     * the current options; the genre list is copied into a new ArrayList.
     */
    private inner class ApiSearchSource(page: Int) : SearchSource {
        private val request = PopularMoviesParams(
            page,
            ArrayList(searchOptions.selectedGenres),
            searchOptions.genresSearchMethod,
            searchOptions.fromYear,
            searchOptions.toYear,
            searchOptions.minimumRating,
            searchOptions.maximumRating,
            searchOptions.minimumRuntime,
            searchOptions.maximumRuntime
        )

        override suspend fun fetchPage(): Pair<List<TitleDetails>, Boolean> {
            return fetchRequest(request)
        }

        override suspend fun buildSources(): FilterGroup {
            val filters = FilterGroup()
            if (searchOptions.excludeItemsSeenBy.isNotEmpty()) {
                filters.addFilter(SeenMovieFilter(seenMoviesRepository, searchOptions))
            }
            if (searchOptions.excludeHiddenMovies) {
                filters.addFilter(HiddenMovieFilter(traktStoreRepository, hiddenMoviesRepository))
            }
            return filters
        }

        private suspend fun fetchRequest(request: PopularMoviesParams): Pair<List<TitleDetails>, Boolean> {
            @Suppress("UNCHECKED_CAST")
            val movies = traktApiService.fetchPopularMovies(request) as ItemsWithPaging<TitleDetails>
            // The same last-page rule as the repository source.
            return Pair(movies.items, movies.page >= movies.totalPages)
        }
    }

    class ViewModelFactory(
        private val traktApiService: TraktApiService,
        private val searchOptions: SearchOptions,
        private val seenMoviesRepository: TraktSeenRepository,
        private val traktStoreRepository: TraktAuthRepository,
        private val hiddenMoviesRepository: MovieListRepository
    ) : ViewModelProvider.Factory {
        /**
         * Always builds a MovieSearchViewModel whatever modelClass asks for, filling the remaining
         * constructor arguments from ServiceLocator and OmdbClientProvider, and casts it to T
         * without a check.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val app = ServiceLocator.instance
            return MovieSearchViewModel(
                traktApiService,
                searchOptions,
                seenMoviesRepository,
                traktStoreRepository,
                hiddenMoviesRepository,
                app.preferencesRepository, app.profileRepository, app.notificationRepository, app.configStore,
                OmdbClientProvider.repository
            ) as T
        }
    }
}
