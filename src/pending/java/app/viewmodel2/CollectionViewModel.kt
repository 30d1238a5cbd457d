package app.viewmodel2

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

/**
 * ViewModel for the Collections tab.
 *
 * Filters out shows in the user's exclusion list.
 *
 * @param traktApiService Trakt API client.
 * @param omdbApiService OMDB API client.
 */
class CollectionViewModel(
    traktStoreRepository: TraktAuthRepository,
    showsRepository: TraktShowViewModel,
    mediaImageCache: ImageRepository,
    traktApiService: TraktApiService,
    omdbApiService: OmdbRepository
) : MediaSyncViewModel(
    traktStoreRepository = traktStoreRepository,
    showsRepository = showsRepository,
    mediaImageCache = mediaImageCache,
    traktApiService = traktApiService,
    omdbApiService = omdbApiService
) {

    /**
     * Runs once per instance, after the base class init, so the override below is the one invoked.
     */
    init {
        initialize()
    }

    /**
     * Filters out shows in the exclusion list from the results.
     */
    override suspend fun getState(): Result? {
        // A null state passes through as null, and Loading or Error results are returned
        // unchanged.
        val shows = currentState() ?: return null
        if (shows !is Result.Success<*>) return shows
        @Suppress("UNCHECKED_CAST")
        val original = shows.result as List<Pair<Show, *>>
        val filtered = original.map { it.first }
        val remaining = ArrayList<Show>()
        for (season in filtered) {
            // excludedShows() is called again for every show, and a show is kept only when it is
            // not contained in that list.
            if (!excludedShows().contains(season)) {
                remaining.add(season)
            }
        }
        // Order is kept and duplicates survive; an empty input or a fully excluded list yields an
        // empty Success.
        return Result.Success(remaining)
    }

    /**
     * Factory for creating [CollectionViewModel] instances.
     */
    class CollectionViewModelFactory : ViewModelProvider.Factory {
        /**
         * Creates a new [CollectionViewModel] instance.
         *
         * @param modelClass The ViewModel class.
         * @return A configured [CollectionViewModel].
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CollectionViewModel(
            ServiceLocator.remoteRepository,
            ServiceLocator.syncManager,
            ServiceLocator.configStore,
            TraktClientHolder.service,
            OmdbClientProvider.getRepository()
        ) as T
    }

    /**
     * Runs the base initialization, then loads shows.
     */
    override fun initialize() {
        // Base initialization runs before loadShows so the load starts on an initialized base.
        super.initialize()
        loadShows()
    }
}
