/*
 * Supplies the media items of one custom list to the shared listing logic in MediaSyncViewModel,
 * keeping only title details and shows. On construction it registers a forever observer on the
 * repository's last-sync LiveData and refreshes once; each later sync time newer than the last one
 * seen refreshes again, and onCleared unregisters the observer. ViewModelFactory builds it from
 * ServiceLocator and the Trakt and OMDb client holders.
 */
package app.customlist3

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.forecast.MediaSyncViewModel
import app.model.Medium
import app.lorlavo.support.Result
import app.model.Show
import app.model.TitleDetails
import app.lorlavo.support.toResult as toItemsResult
import app.omdb.data.OmdbClientProvider
import app.omdb.data.OmdbRepository
import images.ImageRepository
import app.trakt.RatingsSyncRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import app.trakt.TraktShowViewModel
import app.trakt.TraktSyncRepository
import app.trakt.WatchlistRepository
import java.time.ZonedDateTime

class CustomListViewModel(
    traktStoreRepository: TraktAuthRepository,
    movieWatchlistRepository: WatchlistRepository,
    seenMoviesRepository: TraktSeenRepository,
    ratingsRepository: RatingsSyncRepository,
    showsRepository: TraktShowViewModel,
    mediaImageCache: ImageRepository,
    traktApiService: TraktApiService,
    omdbApiService: OmdbRepository,
    private val customListsRepository: TraktSyncRepository,
    private val userSlug: String,
    private val listSlug: String
) : MediaSyncViewModel(
    traktStoreRepository,
    movieWatchlistRepository,
    seenMoviesRepository,
    ratingsRepository,
    showsRepository,
    mediaImageCache,
    traktApiService,
    omdbApiService,
) {
    /**
     * Starts at construction time, so sync times recorded earlier are ignored: with lastUpdated at
     * 10:00, a sync at 09:59 is skipped while one at 10:05 becomes the new mark and refreshes.
     */
    private var lastUpdated: ZonedDateTime = ZonedDateTime.now()

    private val updateObserver: Observer<ZonedDateTime?> = Observer<ZonedDateTime?> { ldt: ZonedDateTime? -> updateLastUpdated(ldt) }

    init {
        // Runs after the property initializers above, since Kotlin initializes in declaration
        // order, so updateObserver is already non-null when startObservers registers it.
        startObservers()
    }

    // Only a newer sync time triggers a reload
    private fun updateLastUpdated(it: ZonedDateTime?) {
        if (it != null && it.isAfter(lastUpdated)) {
            lastUpdated = it
            refreshAll()
        }
    }

    override fun onCleared() {
        // observeForever is not tied to a lifecycle, so without this removal the repository's
        // LiveData would keep calling into a cleared model.
        customListsRepository.lastSyncLiveData.removeObserver(updateObserver)
        super.onCleared()
    }

    override suspend fun fetchMediaItems(): Result<List<Medium>> {

        // Only TitleDetails and Show items survive the filter; every other Medium subtype is
        // dropped, and an empty list stays empty.
        return customListsRepository.fetchListItemsByName(userSlug, listSlug)
            .map { medium -> medium.filter { it is TitleDetails || it is Show } }
            .toItemsResult()
    }

    override fun startObservers() {
        super.startObservers()
        customListsRepository.lastSyncLiveData.observeForever(updateObserver)
        refreshAll()
    }

    class ViewModelFactory(
            private val userSlug: String,
            private val listSlug: String
    ) : ViewModelProvider.Factory {

        /**
         * modelClass is not checked; the unchecked cast returns a CustomListViewModel whatever
         * class is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {

            val serviceLocator = ServiceLocator

            return CustomListViewModel(
                    traktStoreRepository = serviceLocator.remoteRepository,
                    movieWatchlistRepository = serviceLocator.profileRepository,
                    seenMoviesRepository = serviceLocator.showRepository,
                    ratingsRepository = serviceLocator.notificationRepository,
                    showsRepository = serviceLocator.syncManager,
                    mediaImageCache = serviceLocator.configStore,
                    traktApiService = TraktClientHolder.service,
                    omdbApiService = OmdbClientProvider.repository,
                    customListsRepository = serviceLocator.syncRepository,
                    userSlug = userSlug,
                    listSlug = listSlug,
            ) as T
        }
    }
}
