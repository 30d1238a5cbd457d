/*
 * A movie view model that reuses MediaSyncViewModel with no joined image source and hides the
 * items listed by hiddenItems. The factory wires it from the service locator and the Trakt and
 * OMDb client holders. Construction runs the base setup and start, and the filter override narrows
 * only successful item lists.
 */
package app.movies2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.forecast.MediaSyncViewModel
import app.model.TitleDetails
import app.lorlavo.support.Result
import app.omdb.data.OmdbClientProvider
import app.omdb.data.OmdbRepository
import app.trakt.RatingsSyncRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import app.trakt.WatchlistRepository
import images.ImageRepository

class MoviesViewModel(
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
    mediaJoinedWithImages = null,
    mediaImageCache,
    traktApiService,
    omdbApiService
) {
    init {
        // setUp runs before start, both during construction, so a new instance needs no further
        // call.
        super.setUp()
        start()
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun filterVisibleItems(): Any? {
        // A null from currentItems() is returned as null, and results other than Success pass
        // through unchanged.
        val result = currentItems() ?: return null
        if (result is Result.Success) {
            // Example: items A, B, C with B hidden give Success([A, C]); hiddenItems() is called
            // again for each item.
            return Result.Success((result.data as List<TitleDetails>).filterNot { item -> item in hiddenItems() })
        }
        return result
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val services = ServiceLocator
            return MoviesViewModel(
                services.remoteRepository,
                services.profileRepository,
                services.contentRepository,
                services.notificationRepository,
                services.configStore,
                TraktClientHolder.instance.service,
                OmdbClientProvider.getRepository()
            ) as T
        }
    }
}
