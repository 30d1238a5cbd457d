/*
 * Supplies the movie-detail listing with recommendations for the signed-in user. On creation it
 * starts the base class observers and collects the auth state flow, and every emission reruns
 * loadLists. loadLists fetches recommendations with the stored access token, stores Success, Error
 * or Loading in state, then rebuilds mutableResults. fetchMediaItems only hands back that stored
 * state and fetches nothing itself.
 */
package app.movie.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.forecast.MediaSyncViewModel
import app.lorlavo.support.Result
import app.model.Medium
import app.omdb.data.OmdbClientProvider
import app.omdb.data.OmdbRepository
import app.trakt.RatingsSyncRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import app.trakt.WatchlistRepository
import images.ImageRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The fifth base argument is null; the other dependencies are forwarded in the base constructor's
 * positional order.
 */
class MovieDetailViewModel(
    private val traktStoreRepository: TraktAuthRepository,
    private val traktApiService: TraktApiService,
    movieWatchlistRepository: WatchlistRepository,
    seenMoviesRepository: TraktSeenRepository,
    ratingsRepository: RatingsSyncRepository,
    mediaImageCache: ImageRepository, omdbApiService: OmdbRepository,
) : MediaSyncViewModel(traktStoreRepository, movieWatchlistRepository, seenMoviesRepository, ratingsRepository,null, mediaImageCache, traktApiService,
    omdbApiService) {

    /**
     * Null until loadLists has finished once; fetchMediaItems returns null before that.
     */
    private var state: Result<List<Medium>>? = null

    init {
        startObservers()
        // The collection runs in viewModelScope until the view model is cleared, and null auth
        // states also trigger a reload.
        viewModelScope.launch { traktStoreRepository.getAuthStateFlow().collect(WatchlistCollector(this@MovieDetailViewModel)) }
    }

    override suspend fun fetchMediaItems() = state


    private class WatchlistCollector(private val viewModel: MovieDetailViewModel) : FlowCollector<TraktAuthRepository.AuthState?> {
        override suspend fun emit(value: TraktAuthRepository.AuthState?) {
            viewModel.loadLists()
        }
    }

    /**
     * Loads the lists for the signed-in user and publishes the result;
     * without an access token the state is Loading.
     */
    fun loadLists() {
        viewModelScope.launch {
            // Any exception from the fetch becomes Result.Error instead of escaping the coroutine;
            // the first fetch argument is always 0.
            val newState = traktStoreRepository.getAccessToken()?.let { try {
               @Suppress("UNCHECKED_CAST")
               Result.Success(traktApiService.fetchRecommendations(0, it) as List<Medium>)
            } catch (e: Exception) { Result.Error(e) } } ?: Result.Loading()

            // State is set before the list is rebuilt so buildResults sees the new result.
            state = newState
            mutableResults.value = buildResults()
        }
    }

    class Factory : ViewModelProvider.Factory {
        /**
         * modelClass is ignored: this factory always builds a MovieDetailViewModel and casts it
         * unchecked to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val locator = ServiceLocator.instance
            // Arguments are positional, so this order must match the constructor: remoteRepository
            // becomes the auth repository, profileRepository the watchlist one, and so on.
            return (MovieDetailViewModel(
                locator.remoteRepository,
                TraktClientHolder.instance.service,
                locator.profileRepository,
                locator.showRepository,
                locator.notificationRepository,
                locator.configStore,
                OmdbClientProvider.repository
            )) as T
        }
    }

}
