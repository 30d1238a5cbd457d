package app.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.forecast.MediaSyncViewModel
import images.ImageRepository
import app.di.ServiceLocator
import app.model.Medium
import app.model.TitleDetails
import app.lorlavo.support.Result
import app.omdb.data.OmdbClientProvider
import app.omdb.data.OmdbRepository
import app.trakt.RatingsSyncRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import app.trakt.WatchlistRepository

class MovieHistoryViewModel(
    traktStoreRepository: TraktAuthRepository,
    movieWatchlistRepository: WatchlistRepository,
    seenMoviesRepository: TraktSeenRepository,
    ratingsRepository: RatingsSyncRepository,
    mediaImageCache: ImageRepository,
    traktApiService: TraktApiService,
    omdbApiService: OmdbRepository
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
     * Starts the observers from the constructor, so loading starts as soon as the provider creates this view
     * model.
     */
    init {
        startObservers()
    }

    /**
     * Flattens each pair to its first element, the movie, then drops the movies being unmarked as seen.
     * Results that are not a success are returned unchanged.
     */
    override suspend fun fetchMediaItems(): Result<List<Medium>>? {
        var listResult: Result<List<*>>? = seenMoviesResult
        if (listResult is Result.Success<*>) {
            // Unchecked cast; each element must be a pair whose first value is a TitleDetails.
            val result = listResult.result as List<Pair<TitleDetails, *>>
            val movies: MutableList<TitleDetails> = ArrayList()
            for (item in result) {
                movies.add(item.first)
            }
            val filteredMovies = movies.filter { movie -> !seenRemovalTombstones.contains(movie) }.toMutableList()
            listResult = Result.Success(filteredMovies)
        }
        @Suppress("UNCHECKED_CAST")
        return listResult as Result<List<Medium>>?
    }

    override fun startObservers() {
        // The base setup runs before the load.
        super.startObservers()
        refreshAll()
    }

    class Factory : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val serviceLocator = ServiceLocator
            // Builds this class whatever modelClass is requested, so it only fits requests for
            // MovieHistoryViewModel.
            return MovieHistoryViewModel(
                serviceLocator.remoteRepository,
                serviceLocator.profileRepository,
                serviceLocator.showRepository,
                serviceLocator.notificationRepository,
                serviceLocator.configStore,
                TraktClientHolder.service,
                OmdbClientProvider.repository
            ) as T
        }
    }
}
