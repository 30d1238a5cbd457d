package app.fragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.forecast.MediaSyncViewModel
import app.lorlavo.support.Result
import app.omdb.data.OmdbClientProvider
import app.omdb.data.OmdbRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktShowViewModel
import images.ImageRepository
import kotlinx.coroutines.launch

/**
 * ViewModel for the Shows tab, managing watched-shows data from Trakt.
 *
 * Loads the user's shows on initialization.
 *
 * @param traktApiService Trakt API client.
 * @param omdbApiService OMDB API client.
 */
class ShowsViewModel(
    showsRepository: TraktShowViewModel,
    mediaImageCache: ImageRepository,
    private val traktStoreRepository: TraktAuthRepository,
    private val traktApiService: TraktApiService,
    omdbApiService: OmdbRepository
) : MediaSyncViewModel(
    traktStoreRepository = traktStoreRepository,
    showsRepository = showsRepository,
    mediaImageCache = mediaImageCache,
    traktApiService = traktApiService,
    omdbApiService = omdbApiService
) {
    /**
     * Only refresh writes this, so it stays null until the first fetch finishes.
     */
    private var state: Result? = null

    init {
        super.initialize()
        loadShows()

        /**
         * Refresh whenever the Trakt auth state changes.
         */
        viewModelScope.launch {
            // Every emission of the auth state flow triggers a refresh; collection stops when
            // viewModelScope is cancelled.
            traktStoreRepository.getAuthStateFlow().collect {
                refresh()
            }
        }
    }

    /**
     * Returns the cached result state, or null if not yet loaded.
     */
    override suspend fun getState(): Result? = state

    /**
     * Triggers an immediate re-fetch of Trakt shows data.
     *
     * Example:
     * ```
     * showsViewModel.refresh()
     * ```
     */
    override fun refresh() {
        // Overlapping refreshes are not cancelled, so whichever finishes last sets the state.
        viewModelScope.launch {
            // Without a token the state becomes Loading, not Error, so a signed-out user sees
            // loading until auth changes.
            state = when (val token = traktStoreRepository.getAccessToken()) {
                null -> Result.Loading()
                else -> {
                    try {
                        val shows = traktApiService.getWatchedShows(token)
                        Result.Success(shows)
                    } catch (error: Exception) {
                        Result.Error(error)
                    }
                }
            }
        }
    }

    /**
     * Factory for creating [ShowsViewModel] instances.
     */
    class ShowsViewModelFactory : ViewModelProvider.Factory {
        /**
         * Creates a new [ShowsViewModel] instance.
         *
         * @param modelClass The ViewModel class.
         * @return A configured [ShowsViewModel].
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ShowsViewModel(
            ServiceLocator.syncManager,
            ServiceLocator.configStore,
            ServiceLocator.remoteRepository,
            TraktClientHolder.service,
            OmdbClientProvider.getRepository()
        ) as T
    }
}
