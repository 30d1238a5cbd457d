/*
 * Wraps MediaSyncViewModel so that loaded shows leave out those in getExcludedShows, passing null
 * for three base constructor arguments and starting as soon as it is constructed.
 */
package app.viewmodel3

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.forecast.MediaSyncViewModel
import app.model.Show
import app.lorlavo.support.Result
import app.omdb.data.OmdbClientProvider
import app.omdb.data.OmdbRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktShowViewModel
import images.ImageRepository

class FilteredListViewModel(
    traktStoreRepository: TraktAuthRepository,
    showsRepository: TraktShowViewModel,
    mediaImageCache: ImageRepository,
    traktApiService: TraktApiService,
    omdbApiService: OmdbRepository
) : MediaSyncViewModel(
    traktStoreRepository,
    null,
    null,
    null,
    showsRepository = showsRepository,
    mediaImageCache = mediaImageCache,
    traktApiService = traktApiService,
    omdbApiService = omdbApiService
) {
    init {
        // setUp runs before start, both inside the constructor.
        super.setUp()
        start()
    }

    // Drops the excluded shows from a successful result
    override suspend fun loadResults(): Result<List<Show>>? {
        // A null from fetchShows stays null and a failure passes through unchanged; a success of
        // [A, B, C] with B excluded becomes [A, C], matched by Show equality, calling
        // getExcludedShows once per show.
        return fetchShows()?.let { result ->
            if (result is Result.Success) {
                Result.Success(
                    result.result.filter { show -> !getExcludedShows().contains(show) }
                )
            } else {
                result
            }
        }
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds a FilteredListViewModel from the locator and
            // client singletons, so the unchecked cast holds only when this factory is asked for
            // that class.
            return FilteredListViewModel(
                ServiceLocator.instance.getRemoteRepository(),
                ServiceLocator.instance.getSyncManager(),
                ServiceLocator.instance.getConfigStore(),
                TraktClientHolder.instance.service,
                OmdbClientProvider.getRepository()) as T
        }
    }
}
