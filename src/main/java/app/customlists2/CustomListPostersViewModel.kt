/*
 * Loads the user's custom lists from the sync repository and publishes them through LiveData, then
 * fills each list with up to posterLimit poster URL builders taken from its items. refresh emits
 * the lists with any cached posters first, then fetchPosters starts one job per list that fetches
 * images and republishes a fresh snapshot after each new poster. A forever observer on the
 * repository's last sync time calls refresh when a newer sync arrives, and onCleared removes it.
 */
package app.customlists2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.CustomList
import app.model.Medium
import app.lorlavo.support.Result
import app.trakt.TraktSyncRepository
import app.image.AltUrlBuilder
import images.ImageRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.ZonedDateTime

class CustomListPostersViewModel(
    private val posterLimit: Int,
    private val customListsRepository: TraktSyncRepository,
    private val mediaImageCache: ImageRepository,
) : ViewModel() {
    data class CustomListItem(
        val sourceList: CustomList,
        val postersList: List<AltUrlBuilder>,
    )

    class Factory(
        private val posterLimit: Int,
        private val customListsRepository: TraktSyncRepository,
        private val mediaImageCache: ImageRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CustomListPostersViewModel(
                posterLimit,
                customListsRepository,
                mediaImageCache,
            ) as T
        }
    }

    /**
     * Poster cache per list, kept across refreshes, so later loads start from posters already
     * found.
     */
    private val postersByList = LinkedHashMap<CustomList, MutableList<AltUrlBuilder>>()
    private val resultsLiveData = MutableLiveData<Result<List<CustomListItem>>>()

    val results: LiveData<Result<List<CustomListItem>>>
        get() = resultsLiveData

    /**
     * Starts at creation time, so only syncs after this view model exists trigger another refresh;
     * init has already done the first one.
     */
    private var lastUpdated = ZonedDateTime.now()

    /**
     * Jobs from the latest fetchPosters call, cancelled when the next call starts.
     */
    private val posterJobs = mutableListOf<Job>()

    private val observer: Observer<ZonedDateTime?> = Observer {
        applyUpdateTime(it)
    }

    init {
        refresh()
        // observeForever has no lifecycle owner, which is why onCleared must remove the observer.
        customListsRepository.lastSyncLiveData.observeForever(observer)
    }

    override fun onCleared() {
        customListsRepository.lastSyncLiveData.removeObserver(observer)
        super.onCleared()
    }

    fun refresh() {
        viewModelScope.launch {
            val listResult = customListsRepository.fetchListNames()
            if (listResult is Result.Success) {
                val results = listResult.result
                    .map {
                        CustomListItem(
                            sourceList = it,
                            postersList = postersByList[it] ?: emptyList(),
                        )
                    }
                resultsLiveData.value = Result.Success(results)
                // Runs after the first emit, so list names and cached posters show before any
                // image fetch finishes.
                fetchPosters(results.map { it.sourceList })
            } else {
                @Suppress("UNCHECKED_CAST")
                resultsLiveData.value = listResult as Result<List<CustomListItem>>
            }
        }
    }

    private fun applyUpdateTime(time: ZonedDateTime?) {
        if (time != null) {
            // Only a strictly newer time refreshes; an equal time is ignored.
            if (time.isAfter(lastUpdated)) {
                lastUpdated = time
                refresh()
            }
        }
    }


    private suspend fun fetchPosters(lists: List<CustomList>) {
        // Copies each poster list so a published snapshot does not change when later posters are
        // added to the cache.
        fun onNewPostersAvailable() {
            resultsLiveData.value = Result.Success(
                lists.map {
                    CustomListItem(
                        sourceList = it,
                        postersList = ArrayList(postersByList[it] ?: emptyList()),
                    )
                }
            )
        }

        posterJobs.forEach { it.cancel() }
        posterJobs.clear()
        for (list in lists) {
            posterJobs += viewModelScope.launch {
                val posters = postersByList.getOrPut(list) { mutableListOf() }

                // TODO pageSize
                val listItems: List<Medium> = customListsRepository.fetchListItemsPage(
                    userSlug = list.user.username,
                    listId = list.id,
                ).getOrDefault(emptyList())

                // A full cache is published without fetching images, though the items page has
                // already been fetched.
                if (posters.size == posterLimit) {
                    onNewPostersAvailable()
                    return@launch
                }

                var index = 0
                // With posterLimit 3, one cached poster and ten items, images are fetched item by
                // item until three posters exist or items run out; index is incremented before
                // continue, so items without a poster are skipped.
                while (posters.size < posterLimit && index < listItems.size) {
                    val listItem = listItems.getOrNull(index++) ?: continue

                    val gotImages = mediaImageCache.fetchImages(
                        mediaObject = listItem,
                    )
                    val poster = gotImages.posterUrlBuilders.firstOrNull() ?: continue
                    // A poster already cached is not added again.
                    if (!posters.contains(poster)) {
                        posters.add(poster)
                    }
                    onNewPostersAvailable()
                }
            }
        }
    }
}
