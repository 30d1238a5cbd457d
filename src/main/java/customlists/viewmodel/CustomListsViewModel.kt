/*
 * Publishes custom lists from the sync repository's status stream, with each list paired with up
 * to four poster URL builders. The init coroutine saves each status into state. loadPosters fills
 * postersPerList one list at a time. Both paths then call buildState and post the result, so
 * observers always see the latest status joined with whatever posters have arrived so far.
 */
package customlists.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.di.ServiceLocator
import app.model.CustomList
import app.lorlavo.support.Result
import app.trakt.TraktSyncRepository
import app.image.AltUrlBuilder
import images.ImageRepository
import java.util.Collections
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class CustomListsViewModel(
        private val customListsRepository: TraktSyncRepository,
 private val mediaImageCache: ImageRepository,
) : ViewModel() {

    /**
     * Holds null until the first status is collected.
     */
    private val liveData = MutableLiveData<Result<List<Pair<CustomList, List<AltUrlBuilder>>>>?>()

    fun getLiveData(): LiveData<Result<List<Pair<CustomList, List<AltUrlBuilder>>>>?> =
        liveData

    @Volatile
    private var state: Result<List<CustomList>>? = null

    /**
     * Makes loadPosters run once per list, because add returns false for a repeat; entries are
     * never removed, so a failed fetch is not retried.
     */
    private val loadingLists = hashSetOf<CustomList>()
    private val postersPerList =
        Collections.synchronizedMap(hashMapOf<CustomList, List<AltUrlBuilder>>())

    init {
        viewModelScope.launch {
            customListsRepository.getStatus().collect {
                state = it
                // setValue is legal here because viewModelScope runs on the main dispatcher.
                liveData.setValue(buildState())
            }
        }
    }

    // Pairs every loaded list with the posters fetched for it so far
    private fun buildState(): Result<List<Pair<CustomList, List<AltUrlBuilder>>>>? {
        val state = state
        return if (state is Result.Success) {
            // Lists with no posters yet get an empty list, e.g. lists a, b with posters only for b
            // give [(a, []), (b, [p])].
            Result.Success(state.result.map { it to postersPerList.getOrDefault(it, emptyList()) })
        } else {
            // Any other status, or null, is passed on unchanged; the cast changes only the static
            // type.
            @Suppress("UNCHECKED_CAST")
            (state as Result<List<Pair<CustomList, List<AltUrlBuilder>>>>?)
        }
    }

    fun loadPosters(customList: CustomList) {
        if (loadingLists.add(customList)) {
            viewModelScope.launch {
                // Posters are taken from the first four items of the list
                val items =
                    customListsRepository.fetchListItems(customList.user.username, customList.slug)
                        .getOrNull()?.take(4)
                        ?: emptyList()

                val postersPeer = buildList {
                    // Fetches start concurrently, but awaiting in order keeps item order; items
                    // without a poster are skipped, so fewer than four may result.
                    items.map {
                        async {
                            mediaImageCache.fetchImages(it).posterUrlBuilders.firstOrNull()
                        }
                    }.forEach {
                        val poster = it.await()
                        if (poster != null) {
                            add(poster)
                        }
                    }
                }

                postersPerList[customList] = postersPeer
                liveData.setValue(buildState())
            }
        }
    }

    class Factory : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CustomListsViewModel(
                    ServiceLocator.syncRepository,
                    ServiceLocator.configStore,
            ) as T
        }
    }

    companion object
}
