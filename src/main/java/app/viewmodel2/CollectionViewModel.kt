package app.viewmodel2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.forecast.MediaSyncViewModel
import app.model.Medium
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
    watchlistRepository = null,
    traktSeenRepository = null,
    ratingsSyncRepository = null,
    traktShowViewModel = showsRepository,
    mediaImageCache = mediaImageCache,
    traktApiService = traktApiService,
    omdbApiService = omdbApiService
) {

    /**
     * Runs once per instance, after the base class init, so the override below is the one invoked.
     */
    init {
        startObservers()
    }

    /**
     * Filters out the shows being unmarked as seen from the results.
     */
    override suspend fun fetchMediaItems(): Result<List<Medium>>? {
        // A null state passes through as null, and Loading or Error results are returned
        // unchanged.
        val shows = seenShowsResult ?: return null
        @Suppress("UNCHECKED_CAST")
        if (shows !is Result.Success<*>) return shows as Result<List<Medium>>
        val original = shows.result as List<Pair<Show, *>>
        val filtered = original.map { it.first }
        val remaining = ArrayList<Show>()
        for (season in filtered) {
            // A show is kept only when it is not being unmarked as seen.
            if (!seenRemovalTombstones.contains(season)) {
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
    class Factory : ViewModelProvider.Factory {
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
            OmdbClientProvider.repository
        ) as T
    }

    /**
     * Runs the base initialization, then loads shows.
     */
    override fun startObservers() {
        // Base initialization runs before the load so the load starts on an initialized base.
        super.startObservers()
        refreshAll()
    }
}
