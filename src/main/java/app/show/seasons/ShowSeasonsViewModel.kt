/*
 * Combines a show's season list, per-season watched progress and per-season posters into one
 * LiveData of SeasonItem lists for the screen. Seasons are fetched once at construction. Watched
 * progress reloads whenever the auth state changes or the shows repository posts a new sync time.
 * Posters load per season on request. Each path writes its own cached field and then calls
 * buildSeasonItems, which merges the current snapshots, so results may arrive in any order. Season
 * actions and refreshes report through one-shot events, and onCleared removes the
 * forever-observers and cancels the scope.
 */
package app.show.seasons

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.livedata.SingleLiveEvent
import app.image.poster.TemplatePosterUrl
import app.model.Season
import app.model.ShowWatchedProgress
import movies.id.ShowKey
import app.model.Show
import app.lorlavo.support.Result
import app.trakt.TraktAuthRepository
import app.trakt.TraktShowViewModel
import images.ImageRepository
import java.time.ZonedDateTime
import java.util.Collections
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ShowSeasonsViewModel(
    private val show: Show,
    private val traktStoreRepository: TraktAuthRepository,
    private val showsRepository: TraktShowViewModel,
    private val traktApiService: TraktApiService,
    private val mediaImageCache: ImageRepository,
) : ViewModel(), CoroutineScope {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others.
     * Dispatchers.Main keeps every LiveData value assignment on the main thread, as setValue
     * requires.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.Main)

    /**
     * Holds season numbers whose poster request has been queued but whose coroutine has not yet
     * started; it is synchronized because loadPosters may be called from any thread.
     */
    private val loadingSeasons: MutableSet<Int> = Collections.synchronizedSet(hashSetOf())
    /**
     * A missing key means posters were never requested, while a null value means the fetch failed;
     * both give a SeasonItem with null posters.
     */
    private val postersPerSeason = Collections.synchronizedMap(hashMapOf<Int, List<TemplatePosterUrl>?>())

    /**
     * Stays null until the first seasons fetch completes.
     */
    private val _seasonsState = MutableLiveData<kotlin.Result<List<SeasonItem>>?>()

    /**
     * Null means the seasons fetch has not finished, and while it is null buildSeasonItems
     * publishes nothing.
     */
    @Volatile
    private var seasonsCache: kotlin.Result<List<Season>>? = null

    // Watched progress keyed by season number
    @Volatile
    private var watchedState: app.lorlavo.support.Result<Map<Int, WatchedProgress?>>? = null

    private val _seasonActionEvent = SingleLiveEvent<kotlin.Result<Unit>>()

    private val _seasonRefreshEvent = SingleLiveEvent<kotlin.Result<Unit>>()

    /**
     * The observers are kept in fields so onCleared can remove the same instances that were
     * registered.
     */
    private val traktStateObserver: Observer<TraktAuthRepository.AuthState> =
        Observer(this::onTraktStateChanged)

    private val showUpdateObserver: Observer<ZonedDateTime> =
        Observer(this::onDayChanged)

    /**
     * If the auth LiveData already holds a value, observeForever delivers it at once, which starts
     * a watched-progress load immediately.
     */
    init {
        traktStoreRepository.getAuthLiveData().observeForever(traktStateObserver)
        showsRepository.lastSyncedTime.observeForever(showUpdateObserver)

        scope.launch {

            // runCatching turns a failed fetch, or a failed cast, into a failed Result that
            // reaches seasonsState unchanged.
            val newSeasons = runCatching {
                traktApiService.fetchSeasons(show.slug, null) as List<Season>
            }

            seasonsCache = newSeasons

            _seasonsState.value = buildSeasonItems()
        }
    }

    val seasonsState: LiveData<kotlin.Result<List<SeasonItem>>?> = _seasonsState

    val seasonActionEvent: LiveData<kotlin.Result<Unit>> = _seasonActionEvent

    val seasonRefreshEvent: LiveData<kotlin.Result<Unit>> = _seasonRefreshEvent

    /**
     * A Success with no entry for this season yields Watched(0, 0). For example, if progress lists
     * only seasons 1 and 2, season 0 shows 0 of 0. Loading, Error and null apply to every season
     * alike.
     */
    private fun watchedProgressFor(season: Season): WatchedProgress {

        return when (val state = watchedState) {
            is Result.Success -> {
                val seasonWatchedProgress = state.result[season.number]

                seasonWatchedProgress ?: WatchedProgress.Watched(0, 0)
            }

            is Result.Loading -> {
                WatchedProgress.Loading
            }

            is Result.Error -> {
                WatchedProgress.Error(state.error)
            }

            null -> {
                WatchedProgress.Unknown
            }
        }
    }

    private fun loadWatchedProgress(authState: TraktAuthRepository.AuthState) = scope.launch {
        // Any state other than Integrated sets Loading and republishes without a network call.
        if (authState !is TraktAuthRepository.AuthState.Integrated) {
            watchedState = Result.Loading()

            _seasonsState.value = buildSeasonItems()

            // TODO Stop working at the end of the scope job
            return@launch
        }

        // The try covers both the fetch and the cast, and any Exception becomes Result.Error.
        watchedState = try {
            val progressEntry =
                traktApiService.fetchShowWatchedProgress(show.traktId, authState.accessToken, false) as ShowWatchedProgress

            // associateBy keeps the last entry when two entries share a season number.
            val albumState = progressEntry.seasonsWatchedProgress.associateBy(
                keySelector = { it.seasonNumber },
                valueTransform = {
                    WatchedProgress.Watched(it.numAiredEpisodes, it.numCompletedEpisodes)
                },
            )

            Result.Success(albumState)

        } catch (ex: Exception) {
            Result.Error(ex)
        }

        _seasonsState.value = buildSeasonItems()
    }

    /**
     * Reloads the watched progress whenever the shows repository reports a new sync time.
     */
    private fun onDayChanged(watchedDay: ZonedDateTime?) {
        // The timestamp is ignored; the reload uses whatever auth state is current.
        applyTraktState()
    }

    private fun onTraktStateChanged(authState: TraktAuthRepository.AuthState) {
        loadWatchedProgress(authState)
    }

    private fun applyTraktState() {
        viewModelScope.launch {
            // The !! requires the auth LiveData to already hold a value, or this throws.
            val authState = traktStoreRepository.getAuthLiveData().value!!
            loadWatchedProgress(authState)
        }
    }

    override fun onCleared() {
        // The forever-observers hold references to this ViewModel, so they must be removed here or
        // they keep receiving updates after it is cleared.
        traktStoreRepository.getAuthLiveData().removeObserver(traktStateObserver)
        showsRepository.lastSyncedTime.removeObserver(showUpdateObserver)

        scope.cancel()

        super.onCleared()
    }

    /**
     * The outcome goes out once through seasonActionEvent; a Loading result emits nothing.
     */
    fun updateSeasonWatchedAt(season: Season, watchedAt: ZonedDateTime) {
        scope.launch {
            // Mark the seasons watched in the database
            when (val result =
                showsRepository.fetchSeasonEpisodesProgress(ShowKey(show.traktId.id), season, watchedAt)) {
                is Result.Success -> {
                    _seasonActionEvent.value = kotlin.Result.success(Unit)
                }

                is Result.Error -> {
                    _seasonActionEvent.value = kotlin.Result.failure(result.error)
                }

                is Result.Loading -> {}
            }
        }
    }

    fun refreshSeason(season: Season) {
        scope.launch {
            // Only Success and Error emit a refresh event.
            when (val result = showsRepository.refreshSeasonCollection(season)) {
                is Result.Success -> {
                    _seasonRefreshEvent.value = kotlin.Result.success(Unit)
                }

                is Result.Error -> {
                    _seasonRefreshEvent.value = kotlin.Result.failure(result.error)
                }

                else -> {}
            }
        }
    }

    fun loadPosters(seasonNumber: Int) {
        // Shows without a trakt id never load posters.
        show.traktId ?: return

        // Skip if a load for this season is already pending
        if (loadingSeasons.add(seasonNumber)) {

            scope.launch {
                // The number is released as soon as the coroutine starts, so later calls for the
                // same season fetch again.
                loadingSeasons.remove(seasonNumber)

                // getOrNull stores a failed fetch as null.
                val posters = mediaImageCache.fetchTmdbSeasonPosters(show, seasonNumber)
                    .getOrNull()

                postersPerSeason[seasonNumber] = posters

                _seasonsState.value = buildSeasonItems()
            }
        }
    }

    private fun buildSeasonItems(): kotlin.Result<List<SeasonItem>>? {
        // A failed seasons Result passes through as a failure, because map only transforms a
        // success.
        val seasonsResult = seasonsCache ?: return null

        val seasonItemsResult = seasonsResult.map { seasons ->
            seasons.map {
                val posterList = postersPerSeason[it.number]

                val seasonProgress = watchedProgressFor(it)

                SeasonItem(it, posterList, seasonProgress)
            }
        }

        return seasonItemsResult
    }

    class Factory(
        private val show: Show,
        private val traktStoreRepository: TraktAuthRepository,
        private val showsRepository: TraktShowViewModel,
    ) : ViewModelProvider.Factory {

        /**
         * Builds the API service and the image source from global holders instead of from
         * constructor arguments.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ShowSeasonsViewModel(
                show,
                traktStoreRepository,
                showsRepository,
                TraktClientHolder.service,
                ServiceLocator.configStore,
            ) as T
        }
    }

    sealed class WatchedProgress {
        /**
         * Unknown and Loading compare by type and hash to 0, so SeasonItem equality treats every
         * instance of each as the same.
         */
        abstract override fun hashCode(): Int

        object Unknown : WatchedProgress() {
            override fun equals(other: Any?): Boolean = other is Unknown

            override fun hashCode(): Int = 0
        }

        object Loading : WatchedProgress() {
            override fun equals(other: Any?): Boolean = other is Loading

            override fun hashCode(): Int = 0
        }

        data class Watched(
            val numAiredEpisodes: Int,
            val numCompletedEpisodes: Int,
        ) : WatchedProgress()

        data class Error(val error: Throwable) : WatchedProgress()
    }

    data class SeasonItem(
        val season: Season,
        val posters: List<TemplatePosterUrl>?,
        val watchedProgress: WatchedProgress,
    )

    /**
     * The context is the job alone with no dispatcher, unlike scope, which adds Dispatchers.Main.
     */
    override val coroutineContext: CoroutineContext
        get() = job
}
