package app.forecast

import android.util.SparseIntArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.genre.Genre2
import app.history.SortOrder
import app.livedata.SingleLiveEvent
import app.model.ImdbMedia
import app.model.Medium
import app.model.SeenStatus
import app.model.Show
import app.model.TitleDetails
import app.model.Translation
import app.model.WatchlistStatus
import app.model.toTraktResult
import app.image.AltUrlBuilder
import app.lorlavo.support.Result
import app.lorlavo.support.map
import app.omdb.data.OmdbRepository
import app.sorting.sortMedia
import app.trakt.RatingsSyncRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import app.trakt.TraktShowViewModel
import app.trakt.WatchlistRepository
import images.ImageRepository
import java.time.ZonedDateTime
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import movies.id.ShowKey

/**
 * Base [ViewModel] that loads, filters and sorts [MediaItem] lists.
 *
 * Subclasses implement [fetchMediaItems] to provide the source result.
 * The base class handles genre filtering, sort-order application and
 * per-item seen, watchlist and rating status.
 */
abstract class MediaSyncViewModel(
    /** Repository for the Trakt login state. */
    private val traktStoreRepository: TraktAuthRepository,
    /** Repository for movie watchlist operations; null disables movie watchlist sync. */
    private val watchlistRepository: WatchlistRepository?,
    /** Repository for movie seen-state; null disables movie seen sync. */
    private val traktSeenRepository: TraktSeenRepository?,
    /** Repository for movie ratings; null disables rating sync. */
    private val ratingsSyncRepository: RatingsSyncRepository?,
    /** Source of show seen-state, watchlist and ratings; null disables show sync. */
    private val traktShowViewModel: TraktShowViewModel?,
    /** Cache for poster lookups. */
    private val mediaImageCache: ImageRepository,
    /** API service for translation lookups. */
    private val traktApiService: TraktApiService,
    /** Service for OMDB metadata lookups. */
    private val omdbApiService: OmdbRepository
) : ViewModel() {

    /** Seen movies loaded from the repository. */
    protected var seenMoviesResult: Result<List<Pair<TitleDetails, *>>>? = null
        private set
    /** Watchlist movies loaded from the repository. */
    protected var watchlistMoviesResult: Result<List<TitleDetails>>? = null
        private set
    /** Movie ratings keyed by movie id. */
    private var movieRatings: Result<SparseIntArray>? = null
    /** Seen shows loaded from the repository. */
    protected var seenShowsResult: Result<List<Pair<Show, *>>>? = null
        private set
    /** Watchlist shows loaded from the repository. */
    protected var watchlistShowsResult: Result<List<Show>>? = null
        private set
    /** Show ratings keyed by show id. */
    private var showRatings: Result<Map<ShowKey, Int>>? = null
    /** Selected sort order; null means source default. */
    private var sortOrder: SortOrder? = null

    /** Latest sorted and filtered media results. */
    protected val mutableResults = MutableLiveData<Result<List<MediaItem>>?>()

    /** Fired when marking as watched fails. */
    private val watchedError = SingleLiveEvent<Throwable>()
    /** Fired when unmarking as watched fails. */
    private val unwatchedError = SingleLiveEvent<Throwable>()
    /** Fired when adding to the watchlist fails. */
    private val watchlistAddError = SingleLiveEvent<Throwable>()
    /** Fired when removing from the watchlist fails. */
    private val watchlistRemoveError = SingleLiveEvent<Throwable>()
    /** Fired when a media item is updated. */
    private val mediaUpdated = SingleLiveEvent<Medium>()
    /** Fired when the user's ratings can't be loaded. */
    private val ratingsLoadError = SingleLiveEvent<Throwable>()
    /** Fired with the medium and the result of a rating change. */
    private val ratingChanged = SingleLiveEvent<Pair<Medium, Result<Int>>>()
    /** Fired to ask for the watched date of a medium. */
    private val watchedDatePrompt = SingleLiveEvent<Medium>()
    /** Fired when marking as watched needs a login. */
    private val watchedLoginPrompt = SingleLiveEvent<Medium>()
    /** Fired when adding to the watchlist needs a login. */
    private val watchlistLoginPrompt = SingleLiveEvent<Medium>()

    /** Shows marked as seen. */
    private var seenShows: Set<Medium> = emptySet()
    /** Shows in the watchlist. */
    private var watchlistShows: Set<Medium> = emptySet()
    /** Movies marked as seen. */
    private var seenMovies: Set<Medium> = emptySet()
    /** Movies in the watchlist. */
    private var watchlistMovies: Set<Medium> = emptySet()

    /** Poster images keyed by medium. */
    private val posters = HashMap<Medium, List<AltUrlBuilder>>()
    /** OMDB metadata keyed by medium. */
    private val omdbMedia = HashMap<Medium, ImdbMedia>()
    /** Translations keyed by medium; a null value means the load is in progress. */
    private val translations = HashMap<Medium, kotlin.Result<Translation?>>()

    /** Media currently being loaded for poster images. */
    private val posterLoadsInFlight = HashSet<Medium>()
    /** Media currently being loaded for OMDB metadata. */
    private val omdbLoadsInFlight = HashSet<Medium>()
    /** Media shown as not seen until the removal is committed or undone. */
    protected val seenRemovalTombstones = HashSet<Medium>()
    /** Media shown as not in the watchlist until the removal is committed or undone. */
    protected val watchlistRemovalTombstones = HashSet<Medium>()

    /** Genre filter applied to the results; empty means no filter. */
    var genres: Set<Genre2> = emptySet()
        private set

    /** Reloads seen shows when the show seen-state changes. */
    private val seenShowsObserver = Observer<ZonedDateTime> {
        // Each change of the show seen-state reloads seen shows and then republishes the results.
        viewModelScope.launch {
            refreshWatchedShows()
            mutableResults.value = buildResults()
        }
    }
    /** Reloads watchlist shows when the show watchlist changes. */
    private val watchlistShowsObserver = Observer<ZonedDateTime> {
        viewModelScope.launch {
            refreshWatchlistShows()
            mutableResults.value = buildResults()
        }
    }

    /** Fired when the sort order is applied. */
    private val sortOrderChanged = SingleLiveEvent<Unit>()
    /** Fired when the genre filter is applied. */
    private val genresChanged = SingleLiveEvent<Unit>()

    /** ISO 639 language code used for translation lookups; a change drops cached translations. */
    var language: String = "en"
        set(value) {
            // Results are rebuilt and translations dropped only when the code actually changes.
            // Setting the same value does nothing.
            val previous = field
            field = value
            if (value != previous) {
                viewModelScope.launch {
                    translations.clear()
                    mutableResults.value = buildResults()
                }
            }
        }

    fun getWatchedErrorLive(): LiveData<Throwable> = watchedError

    fun getWatchlistAddErrorLive(): LiveData<Throwable> = watchlistAddError

    fun getMediaUpdatedLive(): LiveData<Medium> = mediaUpdated

    fun getUnwatchedErrorLive(): LiveData<Throwable> = unwatchedError

    fun getWatchlistRemoveErrorLive(): LiveData<Throwable> = watchlistRemoveError

    fun getGenresChangedLive(): LiveData<Unit> = genresChanged

    fun getWatchedLoginPromptLive(): LiveData<Medium> = watchedLoginPrompt

    fun getWatchlistLoginPromptLive(): LiveData<Medium> = watchlistLoginPrompt

    fun getResultsLive(): LiveData<Result<List<MediaItem>>?> = mutableResults

    fun getRatingChangedLive(): LiveData<Pair<Medium, Result<Int>>> = ratingChanged

    fun getRatingErrorLive(): LiveData<Throwable> = ratingsLoadError

    /** The whole list loads at once, so there is never a next page. */
    open fun canLoadMore(): Boolean = false

    open fun loadNextPage() {}

    fun getWatchedDatePromptLive(): LiveData<Medium> = watchedDatePrompt

    fun getSortOrderChangedLive(): LiveData<Unit> = sortOrderChanged

    /** Subclasses override to enable sync observation. */
    open val observeSync: Boolean
        get() = false

    protected abstract suspend fun fetchMediaItems(): Result<List<Medium>>?

    /**
     * Attach observers to the repositories that emit seen, watchlist and
     * rating changes.
     */
    protected open fun startObservers() {
        // Movie sync starts only when all three movie repositories are present. If any one is
        // null, none of the movie flows are collected.
        if (watchlistRepository != null && traktSeenRepository != null && ratingsSyncRepository != null) {
            viewModelScope.launch {
                // Each watchlist emission reloads the watchlist. Seen-state emissions reload both
                // seen movies and the watchlist.
                watchlistRepository.getLastUpdated().collect {
                    reloadWatchlist()
                }
            }

            viewModelScope.launch {
                traktSeenRepository.lastSeenFlow.collect {
                    reloadSeen()
                }
            }

            viewModelScope.launch {
                ratingsSyncRepository.lastSyncFlow.collect {
                    reloadMovieRatings()
                }
            }
        }

        if (traktShowViewModel != null) {
            // These observers are removed only in onCleared.
            traktShowViewModel.progressTime.observeForever(seenShowsObserver)
            traktShowViewModel.lastSyncedTime.observeForever(watchlistShowsObserver)
            viewModelScope.launch {
                traktShowViewModel.progressStateFlow.collect { ratings ->
                    showRatings = ratings
                    mutableResults.value = buildResults()
                }
            }
        }
    }

    /**
     * Load watched shows and populate the seen-show set.
     */
    private suspend fun refreshWatchedShows() {
        seenShowsResult = traktShowViewModel!!.fetchWatchedShows()
        seenShows = (seenShowsResult as? Result.Success)?.result?.map { it.first }?.toSet() ?: emptySet()
    }

    /**
     * Load watchlist shows and populate the watchlist-show set.
     */
    private suspend fun refreshWatchlistShows() {
        watchlistShowsResult = traktShowViewModel!!.fetchWatchlistShows()
        watchlistShows = (watchlistShowsResult as? Result.Success)?.result?.toSet() ?: emptySet()
    }

    /**
     * Load seen movies and populate the seen-movie set.
     */
    private suspend fun refreshSeenMovies() {
        seenMoviesResult = traktSeenRepository!!.refreshSeenIds()
        seenMovies = (seenMoviesResult as? Result.Success)?.result?.map { it.first }?.toSet() ?: emptySet()
    }

    /**
     * Load watchlist movies and populate the watchlist-movie set.
     */
    private suspend fun refreshWatchlist() {
        @Suppress("UNCHECKED_CAST")
        watchlistMoviesResult = watchlistRepository!!.loadWatchlist().toTraktResult().map { it as List<TitleDetails> }
        watchlistMovies = (watchlistMoviesResult as? Result.Success)?.result?.toSet() ?: emptySet()
    }

    /** Reload seen and watchlist movies concurrently, then rebuild the results. */
    private fun reloadSeen(): Job = viewModelScope.launch {
        // Both loads run concurrently. The results are rebuilt only after both have finished, so
        // the seen and watchlist sets come from the same round.
        listOf(
            async { refreshSeenMovies() },
            async { refreshWatchlist() }
        ).forEach { it.await() }
        mutableResults.value = buildResults()
    }

    /** Reload movie ratings, then rebuild the results. */
    private fun reloadMovieRatings(): Job = viewModelScope.launch {
        movieRatings = ratingsSyncRepository!!.loadRatings()
        (movieRatings as? Result.Error)?.let { ratingsLoadError.value = it.error }
        mutableResults.value = buildResults()
    }

    /** Reload watchlist movies, then rebuild the results. */
    private fun reloadWatchlist(): Job = viewModelScope.launch {
        refreshWatchlist()
        mutableResults.value = buildResults()
    }

    /** Keep only media that have at least one of the selected genres. */
    private fun filterByGenre(list: List<Medium>): List<Medium> {
        // An empty genre selection keeps every medium, including media that have no genres.
        if (genres.isEmpty()) {
            return list
        }
        return list.filter { medium ->
            val mediumGenres = genresOf(medium)
            val selected = genres
            // One shared genre is enough to keep a medium. For example, selecting {Drama, Comedy}
            // keeps a medium tagged only Comedy. Genres meet by slug: a show's are GenreOptions,
            // the filter's Genres.
            mediumGenres.any { genre -> selected.any { it.slug == genre.slug } }
        }
    }

    private suspend fun sortItems(list: List<Medium>, sortOrder: SortOrder?): List<Medium> {
        // A null order and every non-title field go straight to sortMedia. Only title sorting
        // needs the translations.
        if (sortOrder?.field != SortOrder.Field.TITLE) {
            return sortMedia(list, sortOrder)
        }
        return sortByTitle(list, sortOrder)
    }

    /**
     * Sort by the translated titles, then map the sorted copies back to the
     * original media.
     */
    private suspend fun sortByTitle(list: List<Medium>, sortOrder: SortOrder?): List<Medium> {
        // The map is keyed by key, so media that share a key map back to the same original.
        val originals = list.associateBy { it.traktId }
        val titled = list.map { medium ->
            viewModelScope.async(Dispatchers.IO) {
                // A pending entry (success with null) and a failed load both give null here, so
                // the medium keeps its own title for sorting.
                val translation = translations[medium]?.getOrNull()
                if (translation != null) medium.withTitle(translation.title) else medium
            }
        }.map { it.await() }
        // Each medium is sorted by its translated copy and then mapped back through its key, so
        // withTitle must keep the key unchanged or getValue will throw. The list handed out always
        // contains the original media, never the retitled copies.
        return sortMedia(titled, sortOrder).map { originals.getValue(it.traktId) }
    }

    private fun genresOf(medium: Medium): Set<Genre2> = when (medium) {
        is TitleDetails -> medium.genres.toSet()
        is Show -> medium.genres.toSet()
        else -> unsupportedMedium(medium)
    }

    private fun ratingOf(medium: Medium): Int = when (medium) {
        is TitleDetails -> (movieRatings as? Result.Success)?.result?.get(medium.traktId.id, 0) ?: 0
        is Show -> (showRatings as? Result.Success)?.result?.getOrDefault(ShowKey(medium.traktId.id), 0) ?: 0
        else -> unsupportedMedium(medium)
    }

    private fun seenStatusOf(medium: Medium): SeenStatus {
        when (medium) {
            is TitleDetails -> if (seenMoviesResult !is Result.Success) return SeenStatus.UNKNOWN
            is Show -> if (seenShowsResult !is Result.Success) return SeenStatus.UNKNOWN
            else -> unsupportedMedium(medium)
        }
        // The tombstone is checked before the seen sets, so a pending unwatch shows NOT_SEEN even
        // though the medium is still in seenMovies or seenShows.
        if (seenRemovalTombstones.contains(medium)) {
            return SeenStatus.NOT_SEEN
        }
        // Both sets are checked whatever the medium type, and a medium counts as seen if either
        // set holds it.
        if (!seenMovies.contains(medium) && !seenShows.contains(medium)) {
            return SeenStatus.NOT_SEEN
        }
        return SeenStatus.SEEN
    }

    private fun watchlistStatusOf(medium: Medium): WatchlistStatus {
        when (medium) {
            is TitleDetails -> if (watchlistMoviesResult !is Result.Success) return WatchlistStatus.UNKNOWN
            is Show -> if (watchlistShowsResult !is Result.Success) return WatchlistStatus.UNKNOWN
            else -> unsupportedMedium(medium)
        }
        // A pending watchlist removal wins over the loaded watchlist until it is committed or
        // cancelled.
        if (watchlistRemovalTombstones.contains(medium)) {
            return WatchlistStatus.NOT_IN_WATCHLIST
        }
        if (!watchlistMovies.contains(medium) && !watchlistShows.contains(medium)) {
            return WatchlistStatus.NOT_IN_WATCHLIST
        }
        return WatchlistStatus.IN_WATCHLIST
    }

    /**
     * Fetch poster images for a medium and cache them.
     * Skips loading if a load for this medium is already in flight.
     */
    fun fetchPoster(medium: Medium) {
        // add returns false when a load is already in flight, so repeated calls start only one
        // load per medium.
        if (!posterLoadsInFlight.add(medium)) {
            return
        }
        viewModelScope.launch {
            val images = mediaImageCache.fetchImages(medium)
            // The first template is dropped. For example, three templates are stored as the last
            // two.
            posters[medium] = images.backdropUrlBuilders.drop(1)
            mutableResults.value = buildResults()
            // The in-flight mark is cleared only after the results are rebuilt.
            posterLoadsInFlight.remove(medium)
        }
    }

    /**
     * Load the translation of a medium and cache the result.
     */
    fun enrichTranslation(medium: Medium) {
        // Store a success holding null before the launch so that buildResults, which may run from
        // another coroutine meanwhile, sees the load as in progress. sortByTitle then falls back
        // to the untranslated title. The entry is replaced when the request finishes, whether it
        // succeeds or fails.
        translations[medium] = kotlin.Result.success(null)
        viewModelScope.launch {
            translations[medium] = when (medium) {
                is TitleDetails -> runCatching { traktApiService.getTranslation(medium.traktId, language) }
                is Show -> runCatching { traktApiService.getShowTranslation(medium.traktId, language) }
                else -> unsupportedMedium(medium)
            }
            mutableResults.value = buildResults()
        }
    }

    /** Show a medium as not seen until the change is committed or undone. */
    fun markPendingUnwatch(medium: Medium): Job = viewModelScope.launch {
        seenRemovalTombstones.add(medium)
        mutableResults.value = buildResults()
    }

    /** Show a medium as not in the watchlist until the change is committed or undone. */
    fun markPendingWatchlistRemoval(medium: Medium): Job = viewModelScope.launch {
        watchlistRemovalTombstones.add(medium)
        mutableResults.value = buildResults()
    }

    /** Set a rating for a medium unless it already has that rating. */
    fun setRating(medium: Medium, rating: Int): Job = viewModelScope.launch {
        // Since an unrated medium reads as 0, calling this with 0 on an unrated medium returns
        // without any request.
        if (ratingOf(medium) == rating) {
            return@launch
        }
        val state = when (medium) {
            is TitleDetails -> ratingsSyncRepository!!.submitRating(medium, rating)
            is Show -> traktShowViewModel!!.setRating(medium, rating)
            else -> unsupportedMedium(medium)
        }
        // On success the repository's value is replaced by the requested rating. For example,
        // setting 8 yields Success(8). Error and Unauthorized pass through unchanged.
        ratingChanged.value = Pair(medium, state.map { rating })
    }

    /** Remove a medium from the seen history. */
    fun unmarkWatched(medium: Medium): Job = viewModelScope.launch {
        // The tombstone is cleared before the request, so onCleared will not schedule the same
        // removal a second time.
        seenRemovalTombstones.remove(medium)
        val state = when (medium) {
            is TitleDetails -> traktSeenRepository!!.removeFromSeen(medium)
            is Show -> traktShowViewModel!!.unmarkSeen(medium)
            else -> unsupportedMedium(medium)
        }
        if (state is Result.Error) {
            unwatchedError.value = state.error
        }
    }

    /** Remove a medium from the watchlist. */
    fun removeFromWatchlist(medium: Medium): Job = viewModelScope.launch {
        // As in unmarkWatched, clearing the tombstone first keeps onCleared from scheduling this
        // removal again.
        watchlistRemovalTombstones.remove(medium)
        val state = when (medium) {
            is TitleDetails -> watchlistRepository!!.removeMovie(medium).toTraktResult()
            is Show -> traktShowViewModel!!.removeFromWatchlist(medium)
            else -> unsupportedMedium(medium)
        }
        when (state) {
            is Result.Success, is Result.Loading -> {}
            is Result.Error -> watchlistRemoveError.postValue(state.error)
        }
    }

    /** Ask for the watched date when logged in, otherwise ask for a login. */
    fun markWatchlistAsSeen(medium: Medium) {
        // A null access token is taken to mean no Trakt login.
        if (traktStoreRepository.getAccessToken() != null) {
            watchedDatePrompt.value = medium
            return
        }
        watchedLoginPrompt.value = medium
    }

    fun applyGenreFilter(genres: Set<Genre2>) {
        // The new genres are stored at once, so any rebuild that is already running may also use
        // them. genresChanged fires after the results are published.
        this.genres = genres
        viewModelScope.launch {
            mutableResults.value = buildResults()
            genresChanged.value = Unit
        }
    }

    /** Mark a medium as watched at the given time. */
    fun markWatched(medium: Medium, watchedAt: ZonedDateTime?): Job = viewModelScope.launch {
        // Marking as watched overrides any pending unwatch of the same medium.
        seenRemovalTombstones.remove(medium)
        val state = when (medium) {
            is TitleDetails -> traktSeenRepository!!.markAsSeen(medium, watchedAt ?: ZonedDateTime.now())
            is Show -> traktShowViewModel!!.fetchEpisodesProgress(medium, watchedAt ?: ZonedDateTime.now())
            else -> unsupportedMedium(medium)
        }
        when (state) {
            is Result.Success -> {}
            is Result.Error -> watchedError.value = state.error
            is Result.Loading -> watchedLoginPrompt.value = medium
        }
    }

    fun applySortOrder(order: SortOrder?) {
        val previous = sortOrder
        sortOrder = order
        // An unchanged order neither rebuilds the results nor fires sortOrderChanged.
        if (previous != order) {
            viewModelScope.launch {
                mutableResults.value = buildResults()
                sortOrderChanged.value = Unit
            }
        }
    }

    /** Add a medium to the watchlist. */
    fun addToWatchlist(medium: Medium): Job = viewModelScope.launch {
        // Adding overrides any pending watchlist removal of the same medium.
        watchlistRemovalTombstones.remove(medium)
        val state = when (medium) {
            is TitleDetails -> watchlistRepository!!.addMovie(medium).toTraktResult()
            is Show -> traktShowViewModel!!.syncWatchlist(listOf(medium))
            else -> unsupportedMedium(medium)
        }
        when (state) {
            is Result.Success -> {}
            is Result.Loading -> watchlistLoginPrompt.value = medium
            is Result.Error -> watchlistAddError.postValue(state.error)
        }
    }

    /**
     * Load the source items, apply the genre filter and the sort order, and
     * attach the status of each item.
     */
    protected suspend fun buildResults(): Result<List<MediaItem>>? {
        // A null source is passed on as null, which clears the published results.
        val source = fetchMediaItems() ?: return null
        if (source !is Result.Success) {
            // A non-success result carries no list, so the cast only changes the declared type.
            @Suppress("UNCHECKED_CAST")
            return source as Result<List<MediaItem>>
        }
        // The genre filter runs before sorting, so title sorting only works on the media that are
        // kept.
        val items = sortItems(filterByGenre(source.result), sortOrder)
        return Result.Success(items.map { medium ->
            MediaItem(
                medium,
                seenStatusOf(medium),
                watchlistStatusOf(medium),
                ratingOf(medium),
                posters[medium],
                omdbMedia[medium],
                translations[medium]
            )
        })
    }

    /** Undo a pending unwatch. */
    fun cancelPendingUnwatch(medium: Medium): Job = viewModelScope.launch {
        seenRemovalTombstones.remove(medium)
        mutableResults.value = buildResults()
    }

    /** Undo a pending watchlist removal. */
    fun cancelPendingWatchlistRemoval(medium: Medium): Job = viewModelScope.launch {
        watchlistRemovalTombstones.remove(medium)
        mutableResults.value = buildResults()
    }

    /**
     * Tombstones still present here were never undone, so they are handed to the schedule methods.
     * Those methods are not tied to viewModelScope, which is being cancelled.
     */
    override fun onCleared() {
        // Commit the pending removals that were not undone.
        if (seenRemovalTombstones.isNotEmpty()) {
            // The loop iterates over a copy, so the set is not read while something else may
            // change it.
            for (medium in HashSet(seenRemovalTombstones)) {
                when (medium) {
                    is TitleDetails -> traktSeenRepository!!.removeFromSeenAsync(medium)
                    is Show -> traktShowViewModel!!.scheduleUnmarkSeen(medium)
                    else -> unsupportedMedium(medium)
                }
            }
        }
        if (watchlistRemovalTombstones.isNotEmpty()) {
            for (medium in HashSet(watchlistRemovalTombstones)) {
                when (medium) {
                    is TitleDetails -> watchlistRepository!!.scheduleRemoveFromWatchlist(medium)
                    is Show -> traktShowViewModel!!.scheduleRemoveFromWatchlist(medium)
                    else -> unsupportedMedium(medium)
                }
            }
        }
        // observeForever is not tied to a lifecycle, so without these removals traktShowViewModel
        // would keep this ViewModel reachable.
        if (traktShowViewModel != null) {
            traktShowViewModel.lastSyncedTime.removeObserver(watchlistShowsObserver)
            traktShowViewModel.progressTime.removeObserver(seenShowsObserver)
        }
        super.onCleared()
    }

    /** Full reload: load seen and watchlist state concurrently, then rebuild the results. */
    protected fun refreshAll(): Job = viewModelScope.launch {
        val loads = ArrayList<Deferred<Unit>>()
        // The movie seen load and the movie watchlist load are each started only when their
        // repository is present.
        if (traktSeenRepository != null) {
            loads.add(async { refreshSeenMovies() })
        }
        if (watchlistRepository != null) {
            loads.add(async { refreshWatchlist() })
        }
        if (traktShowViewModel != null) {
            loads.add(async { refreshWatchedShows() })
            loads.add(async { refreshWatchlistShows() })
        }
        // Awaiting every load before the rebuild means the rebuild never mixes old and new state
        // from this refresh.
        for (load in loads) {
            load.await()
        }
        mutableResults.value = buildResults()
    }

    /**
     * Load OMDB metadata for a medium and cache it; a failed load caches an
     * empty entry. Skips media without an IMDb id, already loaded or in flight.
     */
    fun enrichItem(medium: Medium) {
        val imdbId = when (medium) {
            is TitleDetails -> medium.imdbId
            is Show -> medium.imdbId
            else -> unsupportedMedium(medium)
        }
        // add is evaluated last, so a medium is marked in flight only when it has an IMDb id and
        // is not yet cached.
        if (imdbId != null && !omdbMedia.containsKey(medium) && omdbLoadsInFlight.add(medium)) {
            viewModelScope.launch {
                omdbMedia[medium] = when (medium) {
                    is TitleDetails -> try {
                        omdbApiService.fetchByImdbId(imdbId) ?: ImdbMedia.empty()
                    } catch (cause: Exception) {
                        // On failure an empty entry is cached. Because of containsKey above, that
                        // medium is not requested again.
                        ImdbMedia.empty()
                    }
                    is Show -> try {
                        omdbApiService.fetchByImdbId(imdbId) ?: ImdbMedia.empty()
                    } catch (cause: Exception) {
                        ImdbMedia.empty()
                    }
                    else -> unsupportedMedium(medium)
                }
                mutableResults.value = buildResults()
                // After this line the cached entry, not the in-flight mark, is what blocks a new
                // load.
                omdbLoadsInFlight.remove(medium)
            }
        }
    }

    /** Subclasses override to react when a refresh completes. */
    open fun handleRefreshComplete() {}
}
