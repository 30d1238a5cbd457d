/*
 * Specializes MediaSyncViewModel for watchlist shows: it supplies the fetch, passes null for three
 * of the base constructor's dependencies and exposes the base genre filter.
 */
package watchlist.show.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.forecast.MediaSyncViewModel
import app.genre.Genre2
import app.omdb.data.OmdbClientProvider
import app.omdb.data.OmdbRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktShowViewModel
import images.ImageRepository

/**
 * The shows on the user's Trakt watchlist, filtered by the chosen genres.
 */
class ShowWatchlistViewModel(
    traktStoreRepository: TraktAuthRepository,
    private val traktShowViewModel: TraktShowViewModel,
    mediaImageCache: ImageRepository,
    traktApiService: TraktApiService,
    omdbApiService: OmdbRepository
) : MediaSyncViewModel(
    traktStoreRepository, null, null, null, traktShowViewModel, mediaImageCache, traktApiService, omdbApiService
) {
    /**
     * This is a getter, so every access reads the base class's current genres rather than a
     * snapshot.
     */
    val selectedGenres: Set<Genre2> get() = genres

    /**
     * Runs after the base constructor, and starts the observers before the first refresh.
     */
    init {
        startObservers()
        refreshAll()
    }

    /**
     * Returns whatever fetchWatchlistShows gives, with no filtering here.
     */
    override suspend fun fetchMediaItems() = traktShowViewModel.fetchWatchlistShows()

    /**
     * Hands the new set to the base applyGenreFilter.
     */
    fun selectGenres(genres: Set<Genre2>) = applyGenreFilter(genres)

    /**
     * modelClass is never read: create always builds this view model from ServiceLocator,
     * TraktClientHolder and OmdbClientProvider, so the factory serves only requests for
     * ShowWatchlistViewModel.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ShowWatchlistViewModel(
            ServiceLocator.remoteRepository,
            ServiceLocator.syncManager,
            ServiceLocator.configStore,
            TraktClientHolder.service,
            OmdbClientProvider.repository
        ) as T
    }
}
