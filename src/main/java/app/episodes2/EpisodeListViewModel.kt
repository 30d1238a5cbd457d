/*
 * Presents one season's episodes of a show as EpisodeItem rows by merging several separately
 * loaded sources. The episode list is fetched once at construction. Watched progress and the
 * watchlist set reload whenever the repositories' sync time, refresh signal or Trakt auth LiveData
 * change. Localized text and per-episode images load on request. Each load writes a volatile field
 * and then republishes buildItems() through stateLiveData, user actions post their outcomes to
 * event LiveData, and onCleared undoes the observer registrations made in init.
 */
package app.episodes2

import android.util.SparseArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.livedata.SingleLiveEvent
import app.model.Episode
import app.model.SeenStatus
import app.model.getWatchState
import app.model.Show
import app.model.ShowWatchedProgress
import app.model.Translation
import app.model.WatchlistStatus
import app.lorlavo.support.Result as TraktResult
import app.lorlavo.support.map
import app.lorlavo.support.toResult as toTraktResult
import app.trakt.TraktAuthRepository
import app.trakt.TraktShowViewModel
import images.ImageRepository
import app.url.StillUrlBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import oauth.OAuthToken
import java.time.ZonedDateTime
import java.util.Collections
import java.util.HashSet

class EpisodeListViewModel(
    private val show: Show,
    private val showId: Int,
    private val traktApiService: TraktApiService,
    private val imageCache: ImageRepository,
    private val showsRepository: TraktShowViewModel,
    private val traktStoreRepository: TraktAuthRepository
) : ViewModel() {
    /**
     * Builds the ViewModel with the shared service from TraktClientHolder; create ignores
     * modelClass, so the unchecked cast only holds when asked for EpisodeListViewModel.
     */
    class EpisodeListViewModelFactory(
        private val show: Show,
        private val showId: Int,
        private val imageCache: ImageRepository,
        private val showsRepository: TraktShowViewModel,
        private val traktStoreRepository: TraktAuthRepository
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = EpisodeListViewModel(
            show, showId, TraktClientHolder.instance.service,
            imageCache, showsRepository, traktStoreRepository
        ) as T
    }

    /**
     * Null until the initial fetch finishes, so buildItems returns null and stateLiveData carries
     * null as the not-yet-loaded value; a failed fetch is kept as Result.failure and passed on.
     */
    @Volatile
    private var state: Result<List<Episode>>? = null

    /**
     * Only a Success value gives IN_WATCHLIST or NOT_IN_WATCHLIST; any other state gives UNKNOWN.
     * The seen and unseen actions edit this set before their remote call returns.
     */
    @Volatile
    private var watchlistResult: TraktResult<Set<Episode>>? = null
    @Volatile
    private var seenResult: TraktResult<ShowWatchedProgress>? = null

    /**
     * Localized text keyed by episode number; null means rows use the episode's own title and
     * overview.
     */
    @Volatile
    private var stills: SparseArray<Translation>? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the others sharing this scope; the
     * repositories it calls set their LiveData, so it runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _stateLiveData = MutableLiveData<Result<List<EpisodeItem>>?>()
    val stateLiveData: LiveData<Result<List<EpisodeItem>>?>
        get() = _stateLiveData

    /**
     * Image builders keyed by episode.key, filled by loadEpisodeStills and kept for the
     * ViewModel's lifetime; episodes without an entry get null stills.
     */
    private val stillsPerEpisode = Collections.synchronizedMap(HashMap<Any, List<StillUrlBuilder>>())

    data class EpisodeItem(
        val episode: Episode,
        val stills: List<StillUrlBuilder>?,
        val seenStatus: SeenStatus,
        val watchlistStatus: WatchlistStatus,
    )

    private val _watchlistAddEvents = SingleLiveEvent<Result<Unit>>()
    val watchlistAddEvents: LiveData<Result<Unit>>
        get() = _watchlistAddEvents
    private val _errorEvents = SingleLiveEvent<Throwable>()
    val errorEvents: LiveData<Throwable>
        get() = _errorEvents
    private val _seenResults = SingleLiveEvent<Result<Unit>>()
    val seenResults: LiveData<Result<Unit>>
        get() = _seenResults
    private val _markedSeenEvents = SingleLiveEvent<Episode>()
    val markedSeenEvents: LiveData<Episode>
        get() = _markedSeenEvents
    private val _watchlistEvents = SingleLiveEvent<Episode>()
    val watchlistEvents: LiveData<Episode>
        get() = _watchlistEvents

    private val loadingIds = Collections.synchronizedSet(HashSet<Any>())

    /**
     * Declared before init because observeForever may call an observer at once when its LiveData
     * already holds a value.
     */
    private val lastUpdatedObserver = Observer<ZonedDateTime> {
        onLastUpdated(it)
    }
    private val watchlistUpdatedObserver = Observer<Unit> {
        onWatchlistUpdated(ZonedDateTime.now())
    }
    private val traktStateObserver = Observer<TraktAuthRepository.AuthState> {
        onTraktStateChanged(it)
    }

    /**
     * Each observeForever here has a matching removeObserver in onCleared. The episode fetch runs
     * once, with any exception captured into state rather than thrown.
     */
    init {
        showsRepository.lastSyncedTime.observeForever(lastUpdatedObserver)
        showsRepository.refreshSignal.observeForever(watchlistUpdatedObserver)
        traktStoreRepository.getAuthLiveData().observeForever(traktStateObserver)
        scope.launch {
            state = runCatching { traktApiService.fetchSeasonEpisodes(show.ids, showId) }
            _stateLiveData.postValue(buildItems())
        }
    }

    /**
     * Merges every source per episode. For episode 3 with a translation whose title is set and
     * overview is null, the row gets the translated title and base overview; if seenResult is
     * Loading its seen status is UNKNOWN, and if watchlistResult is a Success containing it,
     * IN_WATCHLIST. Lookups use the untranslated baseEpisode, so set membership and still keys
     * don't depend on localized text.
     */
    private fun buildItems(): Result<List<EpisodeItem>>? =
        state?.map { episodes ->
            episodes.map { baseEpisode ->
                val localizedEpisode = stills?.get(baseEpisode.number)?.run {
                    baseEpisode.copy(
                        title = title ?: baseEpisode.title,
                        overview = overview ?: baseEpisode.overview
                    )
                } ?: baseEpisode
                val seenStatus =
                    (seenResult as? TraktResult.Success<ShowWatchedProgress>)?.result?.let { progress ->
                        progress.getWatchState(showId, baseEpisode.number)
                    } ?: SeenStatus.UNKNOWN
                val watchlistStatus =
                    (watchlistResult as? TraktResult.Success<Set<Episode>>)?.let {
                        if (it.result.contains(baseEpisode)) WatchlistStatus.IN_WATCHLIST else WatchlistStatus.NOT_IN_WATCHLIST
                    } ?: WatchlistStatus.UNKNOWN
                EpisodeItem(localizedEpisode, stillsPerEpisode[baseEpisode.key], seenStatus, watchlistStatus)
            }
        }

    /**
     * Reads the token before launching; seen progress and watchlist load concurrently and the list
     * is rebuilt once, after both finish. The sync time itself is not used.
     */
    private fun onLastUpdated(lastupdated: ZonedDateTime) {
        val authToken = traktStoreRepository.getAccessToken()
        scope.launch {
            val seenJob = async { loadSeenProgress(authToken) }
            val watchlistJob = async { loadWatchlist() }
            seenJob.await()
            watchlistJob.await()
            _stateLiveData.postValue(buildItems())
        }
    }

    private fun onWatchlistUpdated(lastUpdated: ZonedDateTime) {
        scope.launch {
            loadWatchlist()
            _stateLiveData.postValue(buildItems())
        }
    }

    private fun onTraktStateChanged(state: TraktAuthRepository.AuthState) {
        // Only an Integrated state supplies a token; every other state passes null to
        // loadSeenProgress.
        val authToken = if (state is TraktAuthRepository.AuthState.Integrated) state.accessToken else null
        scope.launch {
            val seenJob = async { loadSeenProgress(authToken) }
            val watchlistJob = async { loadWatchlist() }
            seenJob.await()
            watchlistJob.await()
            _stateLiveData.postValue(buildItems())
        }
    }

    private suspend fun loadSeenProgress(authToken: OAuthToken?) {
        if (authToken != null) {
            // This fills seenResult; with no token it stays Loading, so
            // buildItems maps every episode to SeenStatus.UNKNOWN.
            seenResult = runCatching { traktApiService.fetchShowWatchedProgress(show.ids, authToken, false) as ShowWatchedProgress }.toTraktResult()
        } else {
            seenResult = TraktResult.Loading()
        }
    }

    /**
     * Keeps only the Episode entries of the collection list, as a set, so buildItems checks
     * membership with Episode equality.
     */
    private suspend fun loadWatchlist() {
        val result = showsRepository.fetchCollectionList()
        watchlistResult = result.map { it.filterIsInstance<Episode>().toSet() }
    }

    /**
     * Reports the push result on watchlistAddEvents; any other outcome posts nothing, and
     * watchlistResult is not changed here.
     */
    fun addToWatchlist(episode: Episode, watchedAt: ZonedDateTime) = scope.launch {
        when (val outcome = showsRepository.pushWatchedShows(episode, watchedAt)) {
            is TraktResult.Success -> _watchlistAddEvents.postValue(Result.success(Unit))
            is TraktResult.Error -> _watchlistAddEvents.postValue(Result.failure(outcome.error))
            else -> {}
        }
    }

    /**
     * Adds the episode to the watchlist set and republishes before the remote call, e.g. {A}
     * becomes {A, B}; an Error or Loading outcome removes B again and republishes. Error posts a
     * failure to seenResults, Loading posts the episode to markedSeenEvents. If watchlistResult
     * isn't a Success, no local change happens at any step.
     */
    fun markEpisodeSeen(episode: Episode) = scope.launch {
        // Update in place
        (watchlistResult as? TraktResult.Success<Set<Episode>>)?.let {
            watchlistResult = TraktResult.Success(it.result + episode)
        }
        _stateLiveData.postValue(buildItems())
        // Actually commit with remote
        when (val outcome = showsRepository.loadShowProgressPush(episode)) {
            is TraktResult.Success -> _seenResults.postValue(Result.success(Unit))
            is TraktResult.Error -> {
                // Rollback
                (watchlistResult as? TraktResult.Success<Set<Episode>>)?.let {
                    watchlistResult = TraktResult.Success(it.result - episode)
                }
                _stateLiveData.postValue(buildItems())
                _seenResults.postValue(Result.failure(outcome.error))
            }
            is TraktResult.Loading -> {
                // Rollback
                (watchlistResult as? TraktResult.Success<Set<Episode>>)?.let {
                    watchlistResult = TraktResult.Success(it.result - episode)
                }
                _stateLiveData.postValue(buildItems())
                _markedSeenEvents.postValue(episode)
            }
        }
    }

    /**
     * Inverse of markEpisodeSeen: removes the episode locally first and adds it back only on
     * Error; a Loading outcome keeps the removal and posts no event.
     */
    fun markEpisodeUnseen(episode: Episode) = scope.launch {
        // Update in place
        (watchlistResult as? TraktResult.Success<Set<Episode>>)?.let {
            watchlistResult = TraktResult.Success(it.result - episode)
        }
        _stateLiveData.postValue(buildItems())
        // Actually commit with remote
        when (val outcome = showsRepository.refreshShowWatchedState(episode)) {
            is TraktResult.Success -> _seenResults.postValue(Result.success(Unit))
            is TraktResult.Error -> {
                // Rollback
                (watchlistResult as? TraktResult.Success<Set<Episode>>)?.let {
                    watchlistResult = TraktResult.Success(it.result + episode)
                }
                _stateLiveData.postValue(buildItems())
                _seenResults.postValue(Result.failure(outcome.error))
            }
            else -> {}
        }
    }

    /**
     * Only failures are reported, through errorEvents; the local watchlist set is left as is.
     */
    fun removeFromWatchlist(episode: Episode) = scope.launch {
        when (val outcome = showsRepository.refreshShowCollection(episode)) {
            is TraktResult.Error -> _errorEvents.postValue(outcome.error)
            else -> {}
        }
    }

    fun loadEpisodeStills(episode: Episode) = scope.launch {
        // Shows without a tmdbId get no image lookup, so their rows keep null stills.
        val tmdbId = show.tmdbId ?: return@launch
        if (!loadingIds.add(episode.key)) {
            // already loading
            return@launch
        } else {
            loadingIds.remove(episode.key)
        }
        val images = imageCache.fetchSeasonImages(tmdbId, episode)
        // Stored under the key buildItems reads, then the whole list is republished so the row
        // picks up its images.
        stillsPerEpisode[episode.key] = images
        _stateLiveData.postValue(buildItems())
    }

    fun loadStillsForLanguage(languageCode: String) = scope.launch {
        // The show's own language, or one it has no translation for, clears the localized text;
        // e.g. show.language "en" with request "en" falls back to base titles.
        if (show.language == languageCode || !show.availableTranslations.contains(languageCode)) {
            this@EpisodeListViewModel.stills = null
            _stateLiveData.postValue(buildItems())
            return@launch
        }
        // A failed fetch becomes null, giving the same fallback to base text instead of an error.
        this@EpisodeListViewModel.stills = runCatching {
            traktApiService.fetchEpisodeStills(show.ids, showId, languageCode)
        }.getOrNull()
        _stateLiveData.postValue(buildItems())
    }

    /**
     * Removes the three observers added in init and cancels scope, so pending loads stop before
     * they can post to stateLiveData after the ViewModel is cleared.
     */
    override fun onCleared() {
        traktStoreRepository.getAuthLiveData().removeObserver(traktStateObserver)
        showsRepository.refreshSignal.removeObserver(watchlistUpdatedObserver)
        showsRepository.lastSyncedTime.removeObserver(lastUpdatedObserver)
        scope.cancel()
        super.onCleared()
    }
}
