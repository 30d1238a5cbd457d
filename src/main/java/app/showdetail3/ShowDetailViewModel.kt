/*
 * Backs an episode detail screen. On creation it starts coroutine loads of episode images and OMDb
 * details. It wires MediatorLiveData so that seen and watchlist status reload whenever auth or
 * repository signals emit, and so that the rating follows the repository's history data. Each user
 * action (rate, mark seen or unseen, add to or remove from the watchlist) first writes the
 * expected state, then calls the repository and replaces that state when the call is not a
 * Success, and finally publishes the raw result on its own update stream. The translation is
 * driven by setLanguage through switchMap.
 */
package app.showdetail3

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.model.Episode
import app.model.ImdbMedia
import app.model.SeenStatus
import app.model.Show
import app.model.Translation
import app.model.WatchlistStatus
import app.model.ShowWatchedProgress
import app.model.getWatchState
import app.lorlavo.support.Result as TraktResult
import app.lorlavo.support.getOrNull
import app.lorlavo.support.map
import app.lorlavo.support.toResult as toTraktResult
import app.omdb.data.OmdbClientProvider
import app.omdb.data.OmdbRepository
import app.auth.TraktClientHolder
import app.auth.TraktApiService
import app.trakt.TraktAuthRepository
import app.trakt.TraktShowViewModel
import app.livedata.SingleLiveEvent
import images.ImageRepository
import java.time.ZonedDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds one show and one episode for its whole lifetime, and every load and action below targets
 * this pair, so showing another episode needs a new instance.
 */
class ShowDetailViewModel(
    private val show: Show,
    private val episode: Episode,
    private val mediaImageCache: ImageRepository,
    private val traktStoreRepository: TraktAuthRepository,
    private val showsRepository: TraktShowViewModel,
    private val traktApiService: TraktApiService,
    private val omdbApiService: OmdbRepository
) : ViewModel() {

    /**
     * Null is the starting value, and through loadTranslation it yields a translation LiveData
     * that never emits.
     */
    private val language = MutableLiveData<String?>()
    private val episodeImages = MutableLiveData<List<Any>>()
    private val omdbResult = MutableLiveData<ImdbMedia?>()
    /**
     * A MediatorLiveData only observes its sources while it has active observers, so status loads
     * start once the screen subscribes.
     */
    private val watchlistResult = MediatorLiveData<TraktResult<WatchlistStatus>>()
    private val seenResult = MediatorLiveData<TraktResult<SeenStatus>>()
    private val rating = MediatorLiveData<Int>()
    /**
     * These streams carry the outcome of single user actions, kept apart from the status values
     * above, so the screen can react to success or failure separately.
     */
    private val seenUpdate = SingleLiveEvent<TraktResult<Unit>>()
    private val unseenUpdate = SingleLiveEvent<TraktResult<Unit>>()
    private val watchlistUpdate = SingleLiveEvent<TraktResult<Unit>>()
    private val notWatchlistUpdate = SingleLiveEvent<TraktResult<Unit>>()
    private val ratingUpdate = SingleLiveEvent<TraktResult<Int>>()
    private val translation: LiveData<Translation>

    init {
        loadEpisodeImages()
        loadOmdbDetails()
        // addSource also delivers a source's current value, so the first watchlist check runs as
        // soon as observation starts, and it runs again on every auth change or refresh signal.
        watchlistResult.addSource(traktStoreRepository.getAuthLiveData()) {
            loadWatchlistStatus()
        }
        watchlistResult.addSource(showsRepository.refreshSignal) {
            loadWatchlistStatus()
        }
        seenResult.addSource(traktStoreRepository.getAuthLiveData()) {
            loadSeenStatus()
        }
        // progressTime serves only as a trigger, and its value is ignored.
        seenResult.addSource(showsRepository.progressTime) {
            loadSeenStatus()
        }
        // A failed history, or a history without this episode's ids, both give 0, so the rating
        // holds 0 rather than null once history has emitted.
        rating.addSource(showsRepository.historyLiveData) { ratings ->
            rating.value = ratings.map { it.getOrDefault(episode.ids, 0) }.getOrNull() as Int? ?: 0
        }

        // switchMap swaps to the LiveData built for each new language, so a late fetch for an
        // earlier language no longer reaches translation.
        translation = language.switchMap { language ->
            loadTranslation(language)
        }
    }

    private fun loadEpisodeImages() {
        // Without a tmdbId no request is made and episodeImages never gets a value.
        if (show.tmdbId != null) {
            viewModelScope.launch {
                val images = mediaImageCache.fetchSeasonImages(show.tmdbId, episode)
                episodeImages.postValue(images)
            }
        }
    }

    private fun loadOmdbDetails() {
        if (episode.imageUrl != null) {
            viewModelScope.launch {
                val media = try {
                    // The episode's imageUrl is passed as the lookup id, and any exception becomes
                    // null so observers still receive a value.
                    omdbApiService.fetchByImdbId(episode.imageUrl)
                } catch (e: Exception) {
                    null
                }
                omdbResult.value = media
            }
        }
    }

    private fun loadSeenStatus() {
        val accessToken = traktStoreRepository.getAccessToken()
        // Without a token the state is Loading rather than an error, and the auth source re-runs
        // this load when it emits again.
        if (accessToken == null) {
            seenResult.value = TraktResult.Loading()
            return
        }
        viewModelScope.launch {
            // The cast sits inside runCatching, so a response of another type becomes a failure
            // instead of a crash. The progress is then narrowed to this episode by season and
            // number.
            val result = runCatching { traktApiService.fetchShowWatchedProgress(show.ids, accessToken, false) as ShowWatchedProgress }
                .map { it.getWatchState(episode.season, episode.number) }
            seenResult.postValue(result.toTraktResult())
        }
    }

    private fun loadWatchlistStatus() {
        // Same token rule as loadSeenStatus: without a token the state is Loading and no request
        // is made.
        if (traktStoreRepository.getAccessToken() == null) {
            watchlistResult.value = TraktResult.Loading()
            return
        }
        viewModelScope.launch {
            val result = showsRepository.checkShowInWatchlist(episode)
            watchlistResult.postValue(result)
        }
    }

    fun setLanguage(language: String?) {
        this.language.value = language
    }

    /**
     * Returns the Job so callers can wait for the sync or cancel it.
     */
    fun rateEpisode(newRating: Int): Job = viewModelScope.launch {
        updateRating(newRating)
    }

    // Shows the new rating right away and restores the previous one if the update fails.
    private suspend fun updateRating(newRating: Int) {
        // An unset rating counts as 0, so rating 0 before history arrives returns at once and
        // makes no call and sends no update.
        val previousRating = rating.value ?: 0
        if (previousRating == newRating) {
            return
        }
        rating.value = newRating
        // Example: the rating is 3 and the user rates 5. The screen shows 5 at once. If the sync
        // is not a Success, 3 is restored. Either way, ratingUpdate receives the result mapped to
        // 5.
        val result = showsRepository.syncSeasonEpisodes(episode, newRating)
        val success = result is TraktResult.Success
        if (!success) {
            rating.value = previousRating
        }
        ratingUpdate.value = result.map { newRating }
    }

    fun markSeen(date: ZonedDateTime?): Job = viewModelScope.launch {
        // The status shows SEEN before the push, and a null date is sent as the current time.
        seenResult.value = TraktResult.Success(SeenStatus.SEEN)
        val result = showsRepository.pushWatchedShows(episode, date ?: ZonedDateTime.now())
        if (result !is TraktResult.Success) {
            // The earlier status is not saved, so a non-Success result is shown mapped to UNKNOWN
            // instead of being rolled back.
            seenResult.value = result.map { SeenStatus.UNKNOWN }
        }
        seenUpdate.value = result
    }

    fun markUnseen(): Job = viewModelScope.launch {
        // Same pattern as markSeen: NOT_SEEN first, then refreshShowCollection, and UNKNOWN on any
        // non-Success result.
        seenResult.value = TraktResult.Success(SeenStatus.NOT_SEEN)
        val result = showsRepository.refreshShowCollection(episode)
        if (result !is TraktResult.Success) {
            seenResult.value = result.map { SeenStatus.UNKNOWN }
        }
        unseenUpdate.value = result
    }

    fun addToWatchlistNow(): Job = viewModelScope.launch {
        // The same write-first pattern applies to the watchlist: IN_WATCHLIST here, and
        // NOT_IN_WATCHLIST in removeFromWatchlist.
        watchlistResult.value = TraktResult.Success(WatchlistStatus.IN_WATCHLIST)
        val result = showsRepository.loadShowProgressPush(episode)
        if (result !is TraktResult.Success) {
            watchlistResult.value = result.map { WatchlistStatus.UNKNOWN }
        }
        watchlistUpdate.value = result
    }

    fun removeFromWatchlist(): Job = viewModelScope.launch {
        watchlistResult.value = TraktResult.Success(WatchlistStatus.NOT_IN_WATCHLIST)
        val result = showsRepository.refreshShowWatchedState(episode)
        if (result !is TraktResult.Success) {
            watchlistResult.value = result.map { WatchlistStatus.UNKNOWN }
        }
        notWatchlistUpdate.value = result
    }

    /**
     * Each getter returns its mutable field typed as LiveData, so screens can observe but not
     * write.
     */
    fun getSeenUpdates(): LiveData<TraktResult<Unit>> = seenUpdate

    fun getWatchlistUpdates(): LiveData<TraktResult<Unit>> = watchlistUpdate

    fun getOmdbResult(): LiveData<ImdbMedia?> = omdbResult

    fun getRatingUpdates(): LiveData<TraktResult<Int>> = ratingUpdate

    fun getRating(): LiveData<Int> = rating

    fun getUnseenUpdates(): LiveData<TraktResult<Unit>> = unseenUpdate

    fun getNotWatchlistUpdates(): LiveData<TraktResult<Unit>> = notWatchlistUpdate

    fun getSeenResults(): LiveData<TraktResult<SeenStatus>> = seenResult

    fun getEpisodeImages(): LiveData<List<Any>> = episodeImages

    fun getTranslation(): LiveData<Translation> = translation

    fun getWatchlistResults(): LiveData<TraktResult<WatchlistStatus>> = watchlistResult

    // English text comes with the episode itself; other languages are fetched and fall back to it.
    private fun loadTranslation(language: String?): LiveData<Translation> {
        val result = MutableLiveData<Translation>()
        // A null language gets a LiveData that is never set, so no translation is shown.
        if (language == null) {
            return result
        }
        if (language == "en") {
            // English is answered from the episode's own text without a network call.
            result.value = Translation(episode.title, episode.overview, null, language)
            return result
        }
        viewModelScope.launch {
            // Any failure of the fetch becomes null and falls back to the episode's own title and
            // overview, tagged with the requested language.
            val fetched = runCatching {
                traktApiService.fetchTranslation(show.ids, episode.season, episode.number, language)
            }.getOrNull()
            result.value = fetched ?: Translation(episode.title, episode.overview, null, language)
        }
        return result
    }

    class ViewModelFactory(
        private val show: Show,
        private val episode: Episode,
        private val mediaImageCache: ImageRepository,
        private val traktStoreRepository: TraktAuthRepository,
        private val showsRepository: TraktShowViewModel
    ) : ViewModelProvider.Factory {

        /**
         * modelClass is not checked, and the factory always builds ShowDetailViewModel and casts
         * it to T, so it suits only that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The Trakt service and the OMDb repository come from their holders, not from factory
            // arguments.
            return ShowDetailViewModel(
                show = show,
                episode = episode,
                mediaImageCache = mediaImageCache,
                traktStoreRepository = traktStoreRepository,
                showsRepository = showsRepository,
                traktApiService = TraktClientHolder.service,
                omdbApiService = OmdbClientProvider.repository
            ) as T
        }
    }
}
