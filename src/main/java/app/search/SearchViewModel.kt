/*
 * Runs a search screen. A query is trimmed, debounced and sent to the Trakt search service with
 * the chosen entry types. The hits are published as a list that starts with a filter row. Each new
 * search cancels the one before, so only the latest query's results or error reach observers.
 * Selecting a result launches its own coroutine, which fetches that entry's images and stores them
 * in a per-entry cache. It then rebuilds the stored results with those images and republishes
 * them.
 */
package app.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.lists.ListEntry
import app.lists.PersonPath
import app.lists.PosterPath
import app.lists.StillPath
import app.livedata.SingleLiveEvent
import app.model.SearchResult
import app.trakt.TraktSyncRepository
import images.ImageRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchViewModel(
    private val customListsRepository: TraktSyncRepository,
    private val mediaImageCache: ImageRepository,
    private val traktApiService: TraktApiService
) : ViewModel() {
    companion object {
        /**
         * Starting selection, and the fallback when the selection is empty, so the service is
         * never asked with an empty type set.
         */
        private val DEFAULT_FILTERS: Set<ListEntry.EntryType> = setOf(
            ListEntry.EntryType.MOVIE,
            ListEntry.EntryType.SHOW,
        )
    }

    private var query = ""
    private val selectedFilters = HashSet(DEFAULT_FILTERS)
    private val searchResults = MutableLiveData<List<ListEntry>>()
    private val isLoading = MutableLiveData<Boolean>().apply { value = false }
    private val errors = SingleLiveEvent<Throwable>()
    /**
     * Holds posters for selected movie, show and custom-list entries, keyed by the row that was
     * selected.
     */
    private val movieImageCache = HashMap<ListEntry, List<PosterPath>>()
    /**
     * Holds episode stills, keyed by the selected episode row.
     */
    private val creditsCache = HashMap<ListEntry, List<StillPath>>()
    /**
     * Holds person galleries, keyed by the selected person row.
     */
    private val episodeCache = HashMap<ListEntry, List<PersonPath>>()
    private var searchJob: Job? = null
    /**
     * Null until the first search completes. Once set, its first item is always a Filters row. A
     * blank query leaves it holding the previous search.
     */
    private var rawResults: Result<List<ListEntry>>? = null

    val loadingState: LiveData<Boolean>
        get() = isLoading

    fun getErrors(): LiveData<Throwable> = errors

    fun getSearchResults(): LiveData<List<ListEntry>> = searchResults

    /**
     * Both null and a failure map to an empty list.
     */
    private val currentEntries: List<ListEntry>
        get() = rawResults?.getOrNull() ?: emptyList()

    private fun pruneStaleEntries() {
        pruneMovieImageCache()
        pruneEpisodeCache()
    }

    private fun pruneMovieImageCache() {
        val entries = currentEntries
        // Membership uses ListEntry equality, so a cached key survives only if an equal row is in
        // the new results.
        val stale = movieImageCache.keys.filterNot { it in entries }
        for (entry in stale) {
            movieImageCache.remove(entry)
        }
    }

    private fun pruneEpisodeCache() {
        val entries = currentEntries
        val stale = episodeCache.keys.filterNot { it in entries }
        for (entry in stale) {
            episodeCache.remove(entry)
        }
    }

    /**
     * The filter row does nothing. Every other row type starts a separate loader coroutine that
     * republishes the whole list when it finishes.
     */
    fun onResultSelected(searchResultEntry: ListEntry) {
        when (searchResultEntry) {
            is ListEntry.Filters -> Unit
            is ListEntry.MovieEntry -> loadShowImages(searchResultEntry)
            is ListEntry.ShowEntry -> loadPersonImages(searchResultEntry)
            is ListEntry.EpisodeEntry -> loadSeasonEpisodes(searchResultEntry)
            is ListEntry.PersonEntry -> loadPersonCredits(searchResultEntry)
            is ListEntry.CustomListEntry -> loadEpisodeImages(searchResultEntry)
        }
    }

    fun search(query: String) {
        // Stored trimmed so applyFilters can rerun the same query.
        this.query = query.trim()
        isLoading.value = true
        // The cancelled job's catch sees a CancellationException and leaves isLoading alone, so
        // the flag stays true for this search.
        searchJob?.cancel()

        // A blank query clears the list and ends here, with no request sent.
        if (this.query.isBlank()) {
            searchResults.value = emptyList()
            isLoading.value = false
            return
        }

        // Shows the filter row at once, while the request waits for the debounce.
        searchResults.value = listOf(ListEntry.Filters(selectedFilters))

        searchJob = viewModelScope.launch {
            try {
                // Typing "du" and then "dun" 100 ms later cancels the first job inside this delay.
                // Only "dun" is sent, 300 ms after the last call.
                delay(300) // Debounce for 300ms
                // After applyFilters(emptySet()), MOVIE and SHOW are searched even though the
                // filter row holds an empty set.
                val entryTypes = if (selectedFilters.isEmpty()) DEFAULT_FILTERS else selectedFilters
                val results = traktApiService.search(
                    entryTypes.mapTo(HashSet()) {
                        when (it) {
                            ListEntry.EntryType.MOVIE -> TraktApiService.SearchType.MOVIE
                            ListEntry.EntryType.SHOW -> TraktApiService.SearchType.SHOW
                            ListEntry.EntryType.EPISODE -> TraktApiService.SearchType.EPISODE
                            ListEntry.EntryType.PERSON -> TraktApiService.SearchType.PERSON
                            ListEntry.EntryType.CUSTOM_LIST -> TraktApiService.SearchType.CUSTOM_LIST
                        }
                    },
                    query = this@SearchViewModel.query)
                // Every row starts without images and keeps the hit's score.
                val searchResultsEntries = results.map {
                    when (it) {
                        is SearchResult.Movie -> ListEntry.MovieEntry(it.movie, null, it.score)
                        is SearchResult.Show -> ListEntry.ShowEntry(it.show, null, it.score)
                        is SearchResult.Episode -> ListEntry.EpisodeEntry(it.show, it.episode, null, it.score)
                        is SearchResult.Person -> ListEntry.PersonEntry(it.person, null, it.score)
                        is SearchResult.CustomList -> ListEntry.CustomListEntry(it.list, null, it.score)
                    }
                }

                // The filter row is put first again, ahead of the mapped hits.
                rawResults = Result.success(listOf(ListEntry.Filters(selectedFilters)) + searchResultsEntries)
                // Pruning runs before publishing, so the caches match the list observers receive.
                pruneStaleEntries()
                searchResults.value = currentEntries
                isLoading.value = false
            } catch (e: Exception) {
                // Cancellation from a newer search or from clearing the view model is expected and
                // is not reported. On any other failure isLoading is cleared and the previous
                // results remain.
                if (e !is CancellationException) {
                    isLoading.value = false
                    // Delivered once through SingleLiveEvent, and the list keeps its last value.
                    errors.value = e
                }
            }
        }
    }

    /**
     * Replaces the selection in place, then reruns the stored query. That cancels any pending
     * search, and a blank stored query just clears the list.
     */
    fun applyFilters(filters: Set<ListEntry.EntryType>) {
        this.selectedFilters.clear()
        this.selectedFilters.addAll(filters)
        search(query)
    }

    /**
     * Walks the list's items in order and stops at the first one with posters. For items A (none),
     * B (two) and C, B's two posters are used and C is never fetched. Any failure in the fetch
     * yields an empty list rather than an error.
     */
    private fun loadEpisodeImages(entry: ListEntry.CustomListEntry) = viewModelScope.launch {
        val list = entry.list

        // Use the posters of the first list item that has any
        val images = try {
            var posters: List<PosterPath> = emptyList()
            for (item in customListsRepository.fetchListItems(list.user.slug, list.slug).getOrThrow()) {
                posters = mediaImageCache.fetchImages(item).posterUrlBuilders
                if (posters.isNotEmpty()) break
            }
            posters
        } catch (e: Exception) {
            emptyList()
        }

        movieImageCache[entry] = images

        // Every custom-list row equal by list gets the posters, not only the selected row. If no
        // search has completed, rawResults stays null.
        rawResults = rawResults?.map { results ->
            results.map { item ->
                if (item is ListEntry.CustomListEntry && item.list == list) {
                    item.copy(posters = movieImageCache[entry])
                } else {
                    item
                }
            }
        }

        searchResults.value = currentEntries
    }

    private fun loadShowImages(entry: ListEntry.MovieEntry) = viewModelScope.launch {
        val movie = entry.movie

        // Unlike the custom-list loader, this fetch is not wrapped in try/catch.
        val posters = mediaImageCache.fetchImages(movie).posterUrlBuilders

        movieImageCache[entry] = posters

        // Rows match by movie, so duplicate rows of one movie all receive the posters.
        rawResults = rawResults?.map { results ->
            results.map { item ->
                if (item is ListEntry.MovieEntry && item.movie == movie) {
                    item.copy(posters = movieImageCache[entry])
                } else {
                    item
                }
            }
        }

        searchResults.value = currentEntries
    }

    private fun loadPersonImages(entry: ListEntry.ShowEntry) = viewModelScope.launch {
        val show = entry.show

        val posters = mediaImageCache.fetchImages(show).posterUrlBuilders

        movieImageCache[entry] = posters

        // Rows match by show, so every row for this show is updated.
        rawResults = rawResults?.map { results ->
            results.map { item ->
                if (item is ListEntry.ShowEntry && item.show == show) {
                    item.copy(posters = movieImageCache[entry])
                } else {
                    item
                }
            }
        }

        searchResults.value = currentEntries
    }

    private fun loadPersonCredits(entry: ListEntry.PersonEntry) = viewModelScope.launch {
        val person = entry.person

        // Looks up the gallery by the person's TMDB id. A failed result becomes an empty list.
        val gallery = mediaImageCache.fetchTmdbGallery(person.tmdbId).getOrNull().orEmpty()

        episodeCache[entry] = gallery

        rawResults = rawResults?.map { results ->
            results.map { item ->
                if (item is ListEntry.PersonEntry && item.person == person) {
                    // Rebuilt through the constructor with the gallery as its second argument and
                    // the score kept.
                    ListEntry.PersonEntry(item.person, episodeCache[entry], item.score)
                } else {
                    item
                }
            }
        }

        searchResults.value = currentEntries
    }

    private fun loadSeasonEpisodes(entry: ListEntry.EpisodeEntry) = viewModelScope.launch {
        val show = entry.show
        val episode = entry.episode

        // A show without a TMDB id makes no request and gets empty stills.
        val stills = show.tmdbId?.let {
            mediaImageCache.fetchSeasonImages(it, episode)
        }.orEmpty()

        creditsCache[entry] = stills

        rawResults = rawResults?.map { results ->
            results.map { item ->
                if (item is ListEntry.EpisodeEntry && item.episode == episode) {
                    item.copy(stills = creditsCache[entry])
                } else {
                    item
                }
            }
        }

        searchResults.value = currentEntries
    }

    class SearchViewModelFactory(
        private val customListsRepository: TraktSyncRepository,
        private val mediaImageCache: ImageRepository
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a SearchViewModel, using the service from
         * TraktClientHolder as it is at creation time.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SearchViewModel(
                customListsRepository,
                mediaImageCache,
                TraktClientHolder.service
            ) as T
        }
    }
}
