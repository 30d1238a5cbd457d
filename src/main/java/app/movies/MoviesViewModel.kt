/*
 * Loads a movie list from the MovieListRepository and hands it to the shared logic of
 * MediaSyncViewModel, which reads it through fetchMediaItems. The constructor passes its other
 * repositories and the two API clients on to the base class, with null in the fifth slot. Each
 * loadMovies call stores a fresh result and then calls refreshAll.
 */
package app.movies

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
import app.trakt.MovieListRepository
import app.trakt.RatingsSyncRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import app.trakt.WatchlistRepository
import images.ImageRepository
import kotlinx.coroutines.launch

class MoviesViewModel(
    private val hiddenMoviesRepository: MovieListRepository,
    traktStoreRepository: TraktAuthRepository,
    movieWatchlistRepository: WatchlistRepository,
    seenMoviesRepository: TraktSeenRepository,
    ratingsRepository: RatingsSyncRepository,
    mediaImageCache: ImageRepository,
    traktApiService: TraktApiService,
    omdbApiService: OmdbRepository,
) : MediaSyncViewModel(
    traktStoreRepository,
    movieWatchlistRepository,
    seenMoviesRepository,
    ratingsRepository,
    null,
    mediaImageCache,
    traktApiService,
    omdbApiService
) {

    /**
     * Builds a MoviesViewModel whatever modelClass is asked for, from ServiceLocator and the two
     * client holders; the cast to T is unchecked.
     */
    class ViewModelFactory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val locator = ServiceLocator
            return MoviesViewModel(
                locator.friendRepository,
                locator.remoteRepository,
                locator.profileRepository,
                locator.showRepository,
                locator.notificationRepository,
                locator.configStore,
                TraktClientHolder.service,
                OmdbClientProvider.repository
            ) as T
        }
    }

    /**
     * Null until the first load finishes, so fetchMediaItems returns null before then; afterwards
     * it holds whatever Result the last finished load returned, failure included.
     */
    private var hiddenMovieList: Result<List<Medium>>? = null

    init {
        startObservers()
        // Runs once, after the observers, so the first load's results reach observers that are
        // already set up.
        loadMovies()
    }

    override suspend fun fetchMediaItems(): Result<List<Medium>>? = hiddenMovieList

    /**
     * Each call launches its own coroutine in viewModelScope, so overlapping calls can finish in
     * either order and the last one to store its result wins.
     */
    fun loadMovies() {
        viewModelScope.launch {
            // The hidden list is stored before the results are rebuilt, so fetchMediaItems already
            // holds this load's result when refreshAll runs.
            hiddenMovieList = hiddenMoviesRepository.load()
            refreshAll()
        }
    }
}
