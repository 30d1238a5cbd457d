/*
 * Loads Trakt discover-show results one page at a time for fixed SearchOptions and keeps every
 * received page keyed by page number. Each successful load stores the page and then publishes
 * buildResults() into mutableResults. fetchMediaItems flattens the stored pages, drops duplicates
 * and can filter out seen shows. Failures go to errorLiveData instead. Construction starts the
 * base observers, calls refreshAll and requests the first page.
 */
package greenbits.moviepal.feature.search.discover.shows.results

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.forecast.MediaSyncViewModel
import app.livedata.SingleLiveEvent
import app.media.PopularShowsParams
import app.model.SearchOptions
import app.model.Show
import app.lorlavo.support.Result
import app.model.ItemsWithPaging
import app.omdb.data.OmdbClientProvider
import app.omdb.data.OmdbRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktShowViewModel
import images.ImageRepository
import java.util.HashSet
import java.util.TreeMap
import kotlinx.coroutines.launch

class DiscoverShowsResultsViewModel(
    traktStoreRepository: TraktAuthRepository,
    showsRepository: TraktShowViewModel,
    mediaImageCache: ImageRepository,
    private val traktApiService: TraktApiService,
    private val searchOptions: SearchOptions,
    omdbApiService: OmdbRepository
) :
    MediaSyncViewModel(traktStoreRepository, null, null, null, showsRepository, mediaImageCache, traktApiService, omdbApiService) {
    // Paging support
    private var currentPage = 0
    /**
     * Total page count from the last response; while null, paging is treated as unbounded.
     */
    private var pageCount: Int? = null
    /**
     * True while a request is in flight, so overlapping loadNextPage calls are ignored.
     */
    private var loading = false

    /**
     * A TreeMap keeps the pages in ascending page order when flattened, whatever order they
     * arrived in.
     */
    private val loadedPages = TreeMap<Int, List<Show>>()

    private val errors = SingleLiveEvent<Exception>()
    
    init {
        super.startObservers()
        this.refreshAll()
        this.loadNextPage()
    }

    /**
     * Always asks for the page after currentPage; for example, currentPage 0 requests page 1.
     */
    private fun createRequest(): PopularShowsParams {
        return PopularShowsParams(
            currentPage + 1,
            searchOptions.networks,
            searchOptions.selectedGenres,
            searchOptions.genresSearchMethod,
            searchOptions.fromYear,
            searchOptions.toYear,
            searchOptions.minimumRating,
            searchOptions.maximumRating,
            searchOptions.minimumRuntime,
            searchOptions.maximumRuntime
        )
    }

    /**
     * Returns null until seenShowsResult exists and at least one page has loaded.
     */
    override suspend fun fetchMediaItems(): Result<List<Show>>? {
        val resultWrapper = seenShowsResult ?: return null
        
        val seen: Set<Show> = when (resultWrapper) {
            is Result.Success<*> -> {
                // The seen set is the first element of each pair. A null list counts as empty, and
                // a non-success result yields an empty set.
                val pairs = resultWrapper.result as List<Pair<Show, *>>? ?: emptyList()
                pairs.map { it.first }.toSet()
            }
            else -> emptySet()
        }

        // Nothing has been loaded yet.
        if (currentPage == 0) {
            return null
        }

        // Flatten all loaded pages into a single list while removing duplicate elements
        val usedIds = HashSet<Show>()
        val shows = ArrayList<Show>()
        for (entry in loadedPages) {
            val page = entry.value
            for (show in page) {
                // add returns false when an equal Show appeared on an earlier page, so only the
                // first occurrence is kept.
                val wasAdded = usedIds.add(show)
                if (wasAdded) shows.add(show)
            }
        }

        // Seen shows are removed only when excludeItemsSeenBy is non-empty.
        val listOfShows =
            if (searchOptions.excludeItemsSeenBy.isNotEmpty())
                shows.filter{ it !in seen }
            else
               shows
        
        return Result.Success(listOfShows)
    }

    val errorLiveData: LiveData<Exception> get() = errors

    /**
     * For example, with pageCount 3, currentPage 2 gives true and currentPage 3 gives false.
     */
    override fun canLoadMore(): Boolean {
        // Reports more pages only while currentPage is below pageCount, matching the guard in
        // loadNextPage.
        return currentPage < (pageCount ?: Int.MAX_VALUE)
    }

    override fun loadNextPage() {
        if (loading) return
        // pageCount is TotalPages count
        if (currentPage >= (pageCount ?: Int.MAX_VALUE)) {
            return
        }
        val request = createRequest()
        // Set before launching, so a second call made before the response arrives returns early.
        loading = true
        viewModelScope.launch {
            try {
                @Suppress("UNCHECKED_CAST")
                val page = traktApiService.fetchPagedMedia(request) as ItemsWithPaging<Show>
                val items = page.items
                val newPage = page.page
                val totalPages = page.totalPages
                // currentPage follows the page number the server reports, not the number that was
                // requested.
                currentPage = newPage
                pageCount = totalPages
                loadedPages[newPage] = items
                loading = false
                mutableResults.value = buildResults()
            } catch (e: Exception) {
                // currentPage is unchanged here, so the next call retries the same page.
                loading = false
                errors.value = e
            }
        }
    }

    /**
     * Ignores modelClass and always builds this ViewModel from ServiceLocator and the client
     * holders.
     */
    class Factory(private val searchOptions: SearchOptions) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val injector = ServiceLocator
            return DiscoverShowsResultsViewModel(
                injector.remoteRepository,
                injector.syncManager,
                injector.configStore,
                TraktClientHolder.service,
                searchOptions,
                OmdbClientProvider.repository
            ) as T
        }
    }
}
