package app.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.forecast.MediaSyncViewModel
import images.ImageRepository
import app.di.ServiceLocator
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
     * Runs init from the constructor, so loading starts as soon as the provider creates this view
     * model.
     */
    init {
        init()
    }

    /**
     * Flattens each pair to its second element, then drops titles listed in excludedTitles.
     * Results that are not a success are returned unchanged.
     */
    override suspend fun filterResults(): Result<MutableList<TitleDetails>>? {
        var listResult = currentResult()
        if (listResult is Result.Success<*>) {
            // Unchecked cast; each element must be a pair whose second value is a TitleDetails.
            val result = listResult.getResult() as List<Pair<*, TitleDetails>>
            val movies: MutableList<TitleDetails> = ArrayList()
            for (item in result) {
                movies.add(item.second)
            }
            val filteredMovies = movies.filter { movie -> !excludedTitles.contains(movie) }.toMutableList()
            listResult = Result.Success(filteredMovies)
        }
        return listResult
    }

    override fun init() {
        // The base setup runs before loadMovies.
        super.init()
        loadMovies()
    }

    class Factory : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val serviceLocator = ServiceLocator
            // Builds this class whatever modelClass is requested, so it only fits requests for
            // MovieHistoryViewModel.
            return MovieHistoryViewModel(
                serviceLocator.getRemoteRepository(),
                serviceLocator.getProfileRepository(),
                serviceLocator.getContentRepository(),
                serviceLocator.getNotificationRepository(),
                serviceLocator.getConfigStore(),
                TraktClientHolder.service,
                OmdbClientProvider.getRepository()
            ) as T
        }
    }
}
