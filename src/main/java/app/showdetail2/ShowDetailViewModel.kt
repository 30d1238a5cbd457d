/*
 * Holds the state for a show detail screen: poster and backdrop images, the title and overview in
 * the chosen language, watched progress, watchlist status, the selected season and one-shot
 * results of user actions. The init block wires MediatorLiveData sources so that auth changes and
 * repository sync signals reload progress and watchlist status. It also collects the repository's
 * progress flow into the selected season, starts image loading and sets up language switching
 * driven by setSearchQuery. Network work runs in localScope or viewModelScope, and results reach
 * observers as Result values. Adding to or removing from the watchlist posts the expected status
 * first, then posts the repository's result if that call does not succeed.
 */
package app.showdetail2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.livedata.SingleLiveEvent
import app.model.Show
import app.model.ShowWatchedProgress
import app.model.Translation
import app.model.WatchlistStatus
import app.lorlavo.support.Result
import app.lorlavo.support.getOrNull
import app.lorlavo.support.toResult as toTraktResult
import app.trakt.TraktAuthRepository
import app.trakt.TraktShowViewModel
import images.TmdbImageUrlBuilder
import movies.id.ShowKey
import images.ImageRepository
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The factory below supplies the last two constructor arguments, so callers only pass the show and
 * the two repositories.
 */
class ShowDetailViewModel(
    private val show: Show,
    private val showsRepository: TraktShowViewModel,
    private val traktStoreRepository: TraktAuthRepository,
    private val traktApiService: TraktApiService,
    private val mediaImageCache: ImageRepository
) : ViewModel() {


    /**
     * Work launched here is not tied to viewModelScope, so it is cancelled only by the explicit
     * cancel in onCleared; it runs on the main thread, where the shows repository sets its
     * LiveData.
     */
    private val localScope = CoroutineScope(SupervisorJob() + Dispatchers.Main) // Independent scope for local tasks

    /**
     * Holds the language code from setSearchQuery. The translation mediator is its only reader.
     */
    private val queryLiveData = MutableLiveData<String>()

    private val _showTranslationsLiveData = MediatorLiveData<Translation>()
    val showTranslationsLiveData: LiveData<Translation> = _showTranslationsLiveData

    /**
     * Holds Result.Loading while there is no Integrated auth state. Otherwise it holds the outcome
     * of the last watched-progress fetch.
     */
    private val _refreshTrigger = MediatorLiveData<Result<ShowWatchedProgress>>()
    val refreshTrigger: LiveData<Result<ShowWatchedProgress>> = _refreshTrigger

    private val _watchlistRefreshTrigger = MediatorLiveData<Result<WatchlistStatus>>()
    val watchlistRefreshTrigger: LiveData<Result<WatchlistStatus>> = _watchlistRefreshTrigger

    private val _selectedSeason = MediatorLiveData<Int>()
    val selectedSeason: LiveData<Int> = _selectedSeason

    private val _ratingState = SingleLiveEvent<Result<Unit>>()
    val ratingState: LiveData<Result<Unit>> = _ratingState
    private val _watchlistState = SingleLiveEvent<Result<Unit>>()
    val watchlistState: LiveData<Result<Unit>> = _watchlistState
    private val _commentsState = SingleLiveEvent<Result<Unit>>()
    val commentsState: LiveData<Result<Unit>> = _commentsState
    private val _listStatus = SingleLiveEvent<Result<Unit>>()
    val listStatus: LiveData<Result<Unit>> = _listStatus

    private val _watchProgressState = SingleLiveEvent<Result<Int>>()
    val watchProgressState: LiveData<Result<Int>> = _watchProgressState

    // POSTERS
    private val _posterUrlBuilders = MutableLiveData<List<TmdbImageUrlBuilder>>()
    val posterUrlBuilders: LiveData<List<TmdbImageUrlBuilder>> = _posterUrlBuilders

    // BACKDROPS
    private val _backdropUrlBuilders =
        MutableLiveData<List<TmdbImageUrlBuilder>>()
    val backdropUrlBuilders: LiveData<List<TmdbImageUrlBuilder>> = _backdropUrlBuilders

    init {

        // Both mediators observe the same auth LiveData, so one auth change calls
        // loadWatchlistStatus from each of them. MediatorLiveData only observes its sources while
        // it has an active observer, so these reloads happen only while the screen observes
        // refreshTrigger or watchlistRefreshTrigger.
        _refreshTrigger.addSource(traktStoreRepository.getAuthLiveData()) { ratings ->
            loadRatings()
            loadWatchlistStatus()
        }

        _refreshTrigger.addSource(showsRepository.lastSyncedTime) { _ ->
            loadRatings()
            loadWatchlistStatus()
        }

        _watchlistRefreshTrigger.addSource(traktStoreRepository.getAuthLiveData()) { _ ->
            loadWatchlistStatus()
        }
        _watchlistRefreshTrigger.addSource(showsRepository.refreshSignal) { _ ->
            loadWatchlistStatus()
        }

        // Each emission overwrites the selected season, including one picked through
        // setSelectedSeason. For a Success, the value is this show's entry in the result map, or 0
        // if the key is absent. For any other Result, it is the getOrNull value if that is an Int,
        // otherwise 0.
        viewModelScope.launch {
            showsRepository.progressStateFlow.collect {

                val value =
                    (it as? Result.Success)?.let { 
                        (it.result[ShowKey(show.traktId.id)]) ?: 0
                    } ?: (it.getOrNull() as? Int) ?: 0

                _selectedSeason.value = value

            }
        }

        // Despite its name, loadSeasons only fetches poster and backdrop image builders.
        loadSeasons()

        observeSeasonSelection()
    }

    private fun loadSeasons(): Job {

        return localScope.launch {

            // Shows without a TMDB id skip the fetch, so both image LiveData stay unset rather
            // than receiving empty lists.
            if(show.tmdbId == null) {
                return@launch
            }

            val imagesData =
                this@ShowDetailViewModel.mediaImageCache.fetchImages(show)

            _backdropUrlBuilders.postValue(imagesData.backdropUrlBuilders)
            _posterUrlBuilders.postValue(imagesData.posterUrlBuilders)

        }
    }

    private fun observeSeasonSelection() {

        _showTranslationsLiveData.apply {
            // Starts with the untranslated text tagged with the show's own language, so observers
            // have a value before any query arrives.
            value = Translation(
                title = show.title,
                overview = show.overview,
                tagline = null,
                language = show.language
            )
            this.addSource(queryLiveData) { lang ->
                if (lang != "en" && show.availableTranslations.contains(lang)) {
                    fetchLocalizedInfo(lang)
                } else {
                    value = Translation(
                        title = show.title,
                        overview = show.overview,
                        tagline = null,
                        language = lang
                    )
                }
            }
        }
    }

    private fun fetchLocalizedInfo(languageCode: String) {
        viewModelScope.launch {
            // Any exception from the request falls back to the original text. If two requests
            // overlap, whichever finishes last sets the value.
            val translation = runCatching {
                traktApiService.getShowTranslation(show.traktId, languageCode)
            }.getOrNull()
            _showTranslationsLiveData.value = translation
                ?: Translation(
                    title = show.title,
                    overview = show.overview,
                    tagline = null,
                    language = languageCode
                )
        }
    }

    private fun loadRatings() {

        // Reads the current auth value once instead of observing it. Callers are the mediator
        // callbacks, which run on the main thread, so setValue below is allowed.
        val pair = traktStoreRepository.getAuthLiveData().value

        val accessToken = (pair as? TraktAuthRepository.AuthState.Integrated)?.accessToken

        if (accessToken == null)
            return _refreshTrigger.setValue(Result.Loading())

        localScope.launch {
            // An exception from the call or from the cast is captured by runCatching and handed to
            // toTraktResult.
            runCatching {
                traktApiService.fetchShowWatchedProgress(
                    show.traktId,
                    accessToken,
                    false
                ) as ShowWatchedProgress
            }.let { ratingsQuery ->
                _refreshTrigger.postValue(ratingsQuery.toTraktResult())
            }
        }
    }


    private fun loadWatchlistStatus() {

        val authKey = traktStoreRepository.getAuthLiveData().value

        val accessToken = (authKey as? TraktAuthRepository.AuthState.Integrated)?.accessToken

        if (accessToken == null)
            return _watchlistRefreshTrigger.setValue(Result.Loading())

        localScope.launch {
            // The repository's Result is forwarded unchanged, with no local mapping.
            showsRepository.checkMovieInWatchlist(show)
                .let { ratingsQuery ->
                    _watchlistRefreshTrigger.postValue(ratingsQuery)
                }
        }
    }

    fun loadEpisodesAiredOn(time: ZonedDateTime) = localScope.launch {

        val result =
            showsRepository.fetchEpisodesProgress(show, time)

        // Success is mapped to Success(Unit). Other results are cast without a runtime check,
        // because generic type arguments are erased.
        _ratingState.postValue(
            when (result) {
                is Result.Success -> Result.Success(Unit)
                else -> result as Result<Unit>
            }
        )
    }

    fun loadWatchProgress() = localScope.launch {
        showsRepository
            .refreshShowWatchedStateFor(show).let {
                // Only failures are posted; a successful refresh posts nothing to watchlistState.
                if (it is Result.Error) {
                    _watchlistState.postValue(it)
                }
            }
    }


    fun removeFromWatchlist() = localScope.launch {

        // Shows the item as removed before the request completes.
        _watchlistRefreshTrigger.postValue(
            Result.Success(WatchlistStatus.NOT_IN_WATCHLIST)
        )

        showsRepository
            .removeFromWatchlist(show).let {
                // On failure, the error replaces the status posted above. listStatus receives the
                // result whether or not it succeeded.
                if (it !is Result.Success) {
                    _watchlistRefreshTrigger.postValue(it as Result<WatchlistStatus>)
                }
                _listStatus.postValue(it)
            }
    }

    /**
     * modelClass is ignored: create always builds a ShowDetailViewModel and casts it to T.
     */
    class ShowDetailViewModelFactory(
        private val show: Show,
        private val showsRepository: TraktShowViewModel,
        private val traktStoreRepository: TraktAuthRepository
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ShowDetailViewModel(
                show,
                showsRepository,
                traktStoreRepository,
                TraktClientHolder.instance.service,
                ServiceLocator.instance.configStore
            ) as T
        }
    }

    fun addToWatchlist() = localScope.launch {

        // This mirrors removeFromWatchlist. IN_WATCHLIST is shown first, and a failed sync
        // replaces it with the error, while commentsState receives every result.
        _watchlistRefreshTrigger.postValue(Result.Success(WatchlistStatus.IN_WATCHLIST)) // optimistic update

        showsRepository
            .syncShow(show)
            .let {
                if (it !is Result.Success) {
                    _watchlistRefreshTrigger.postValue(it as Result<WatchlistStatus>) // revert
                }
                _commentsState.postValue(it)
            }
    }

    fun setSelectedSeason(position: Int) {

        // An unset season counts as 0, so selecting 0 before any value arrives does nothing.
        // Selecting the current season skips the sync.
        val initialSeason = this@ShowDetailViewModel._selectedSeason.value ?: 0
        if (initialSeason == position)
            return

        // The new season is set before syncing so the UI switches immediately.
        this@ShowDetailViewModel._selectedSeason.value = position

        viewModelScope.launch {
            showsRepository
                .syncSeasonEpisodesFor(show, position)
                .let {
                    if (it is Result.Success) {
                        _watchProgressState.value = Result.Success(position)
                    } else {
                        // On failure the previous season is restored and the error is forwarded.
                        // On success, watchProgressState carries the chosen position.
                        this@ShowDetailViewModel._selectedSeason.value =
                            initialSeason
                        _watchProgressState.value = it as Result<Int>
                    }
                }

        }
    }

    override fun onCleared() {
        // localScope is not managed by the framework, so it must be cancelled here. viewModelScope
        // is cancelled separately by the ViewModel.
        localScope.cancel() // Cancel local tasks when ViewModel is cleared
        super.onCleared()
    }

    fun setSearchQuery(value: String) {
        // Uses setValue, so it must be called on the main thread. Each call re-runs the
        // translation choice, even when the code is unchanged.
        queryLiveData.value = value
    }

}
