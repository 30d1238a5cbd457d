/*
 * Holds the custom lists for one screen and publishes them to LiveData as listings paired with
 * their backdrops. updateBackdrop stores a provider, shows five null placeholders and then loads
 * the lists from that provider. loadBackdrop fetches one list's first item and takes that item's
 * first backdrop URL. Both paths rebuild the whole listing from customLists and the backdrops map
 * and publish it on the main thread.
 */
package app.customlist.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.image.ImageUrlProvider
import app.lists.ListsProvider as BackdropProvider
import app.model.CustomList
import app.trakt.TraktSyncRepository
import images.ImageRepository
import java.util.Collections
import kotlinx.coroutines.launch

class CustomListsViewModel(
    private val customListsRepository: TraktSyncRepository,
    private val mediaImageCache: ImageRepository
) : ViewModel() {
    private val liveData = MutableLiveData<List<CustomListListing?>>()

    var currentBackdrop: BackdropProvider? = null
        private set
    private var customLists: List<CustomList> = emptyList()

    /**
     * add returns false for a list that was already requested, so each list is fetched at most
     * once, even when the fetch found no image.
     */
    private val pendingLists = HashSet<CustomList>()
    /**
     * Null values record lists that have no image, and buildListings treats them the same as lists
     * not yet fetched.
     */
    private val backdrops: MutableMap<CustomList, ImageUrlProvider?> = Collections.synchronizedMap(HashMap())

    fun getLiveData(): LiveData<List<CustomListListing?>> = liveData

    private fun buildListings(): List<CustomListListing> {
        return customLists.map { customList ->
            CustomListListing(customList, backdrops[customList])
        }
    }

    private fun loadBackdrops() = viewModelScope.launch {
        val provider = currentBackdrop

        try {
            // A null provider gives an empty list, and getOrThrow turns a failed Result into the
            // exception caught below.
            customLists = provider?.fetchItems()?.getOrThrow() ?: emptyList()
        } catch (ignored: Exception) {
            // a failed load keeps the previous lists
        }
        // Runs even after a failure, so the placeholders are always replaced.
        liveData.setValue(buildListings())
    }

    fun loadBackdrop(customList: CustomList) {
        val isNew = pendingLists.add(customList)
        if (!isNew) return

        viewModelScope.launch {
            val result = customListsRepository.fetchListItemsPage(
                customList.user.username,
                customList.id
            )

            // A failed fetch or an empty page gives null. Otherwise the first item's images are
            // fetched and their first backdrop builder is kept.
            val backdrop = result
                .getOrDefault(emptyList())
                .firstOrNull()
                ?.let { mediaImageCache.fetchImages(it).backdropUrlBuilders.firstOrNull() }

            backdrops[customList] = backdrop
            liveData.setValue(buildListings())
        }
    }

    fun updateBackdrop(backdrop: BackdropProvider) {
        currentBackdrop = backdrop
        // Five null rows act as loading placeholders until loadBackdrops publishes the real
        // listing.
        liveData.setValue((0 until 5).map { null })
        loadBackdrops()
    }
}
