/*
 * Merges several independent strips into one ordered list for the initial screen. Each newly added
 * config gets a child view model (paging media, friends activity or custom lists) whose LiveData
 * becomes a source of one MediatorLiveData. Every emission rewrites that strip's entry in
 * itemsPerIndex and launches a rebuild that sorts the current configs by id and posts their items.
 * Config ids key viewModels, itemsPerIndex and liveDataByIndex together, so adding and removing
 * keep the three maps in step, and the per-index methods forward calls to the child stored under
 * that id.
 */
package app.initialscreen.listings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.customlist.ui.CustomListListing
import app.customlist.ui.CustomListsViewModel as CustomListListingsViewModel
import app.media2.MediaPagingViewModel as MediaViewModel
import app.media3.AdapterObject
import app.model.CustomList
import app.model.MediaType
import app.model.Medium
import app.model.Show
import app.model.TitleDetails
import app.lorlavo.support.Result
import app.trakt.FriendsRepository
import app.ui.history.model.ListEntry
import images.ImageRepository
import java.util.Collections
import java.util.TreeMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ListingsViewModel(
        private val imageCache: ImageRepository,
        private val traktApiService: TraktApiService,
        private val friendsRepository: FriendsRepository) : ViewModel() {

    /**
     * Child view models by config id; each add method checks here first, so an id builds at most
     * one child.
     */
    private val viewModels: MutableMap<Int, ViewModel> = Collections.synchronizedMap(TreeMap())
    // The state of each ViewModel. Always copied into combinedData
    private val itemsPerIndex: MutableMap<Int, ListingItem> = Collections.synchronizedMap(TreeMap())
    /**
     * Source LiveData per id, kept so removeConfigs can detach it from the mediator.
     */
    private val liveDataByIndex = HashMap<Int, LiveData<*>>()
    private val _combinedData = MediatorLiveData<List<ListingItem>>()
    val combinedData: LiveData<List<ListingItem>>
        get() = _combinedData
    /**
     * Rebuilds run on a background dispatcher; the SupervisorJob stops one failed launch from
     * cancelling later ones, and onCleared cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * Configs currently shown; set semantics make re-adding an equal config a no-op.
     */
    private val configs = Collections.synchronizedSet(HashSet<ListingConfig>())
    /**
     * Last query given to setSearchQuery, so media strips created later start with it.
     */
    private var searchQuery = ""

    private fun addCustomListsViewModel(config: ListingConfig.CustomListsConfig) {
        val id = config.id
        if (viewModels[id] == null) {
            val vm = CustomListListingsViewModel(ServiceLocator.instance.syncRepository, imageCache)
            val putItems = { items: List<CustomListListing?> ->
                itemsPerIndex[id] = ListingItem.CustomListsItem(
                        id, config.icon, config.iconColor, config.titleRes, items
                )
            }

            // Provide an empty list as the default value until the data is loaded.
            putItems(emptyList())

            // Each emission replaces this strip's item and schedules a rebuild; the !! requires
            // the source to emit non-null lists.
            _combinedData.addSource(vm.getLiveData()) { items: List<CustomListListing?>? ->
                putItems(items!!)
                refreshCombinedItems()
            }
            vm.updateBackdrop(config.listsProvider)
            liveDataByIndex[id] = vm.getLiveData()
            viewModels[id] = vm
        }
    }

    private fun addFriendsActivityViewModel(config: ListingConfig.FriendsActivityConfig) {
        val id = config.id
        if (viewModels[id] == null) {
            val vm = FriendsRecentActivityViewModel(friendsRepository).also { vm ->
                _combinedData.addSource(vm.liveData) { result: Result<List<ListEntry>>? ->
                    itemsPerIndex[id] = ListingItem.FriendsActivityItem(id, result)
                    refreshCombinedItems()
                }
            }
            // A null activity marks the strip as not yet loaded.
            itemsPerIndex[id] = ListingItem.FriendsActivityItem(id, null)
            liveDataByIndex[id] = vm.liveData
            viewModels[id] = vm
        }
    }

    private fun addMediaViewModel(config: ListingConfig.MediaListingConfig) {
        val id = config.id
        val medium = config.mediaFilter
        if (viewModels[id] as MediaViewModel? == null) {
            val mediaType = medium.mediaType
            // Use the appropriate "empty" medium as a default ViewModel initializer
            val media = when (mediaType) {
                MediaType.MOVIE -> TitleDetails.empty()
                MediaType.SHOW -> Show.empty()
                else -> throw RuntimeException("Unhandled media type ${medium.mediaType}")
            }
            val vm = MediaViewModel(imageCache, traktApiService, media).also {
                it.mediaProvider = medium
                // Applies the stored query, so a strip added after setSearchQuery starts already
                // filtered by it.
                it.setLanguage(searchQuery)
            }
            val putMedia = { items: List<AdapterObject>? ->
                itemsPerIndex[id] = ListingItem.MediaItemsItem(
                        id, medium.mediaType, config.icon, config.iconColor, config.titleRes, items
                )
            }

            // Default to null while loading.
            putMedia(null)

            // Each page emission replaces this strip's item, keeping icon and title from the
            // config, then schedules a rebuild.
            _combinedData.addSource(vm.pagesFlow) { items: List<AdapterObject>? ->
                putMedia(items)
                refreshCombinedItems()
            }
            liveDataByIndex[id] = vm.pagesFlow
            viewModels[id] = vm
        }
    }

    /**
     * Runs off the main thread, hence postValue. Locking the synchronized set blocks its own add
     * and remove during the sort. Configs with no stored item are dropped by mapNotNull. Example:
     * configs with ids 3 and 1 post [item 1, item 3].
     */
    private fun refreshCombinedItems() = scope.launch {
        synchronized(configs) {
            val items = configs.sortedBy { it.id }
                    .mapNotNull { itemsPerIndex[it.id] }
            _combinedData.postValue(items)
        }
    }

    //region Individual ViewModel APIs

    fun refreshFriendsActivity(index: Int) {
        // getValue throws when no child exists for index, and the cast throws when the child is of
        // another kind.
        val vm = viewModels.getValue(index) as FriendsRecentActivityViewModel
        vm.refresh()
    }

    fun setCustomList(index: Int, customList: CustomList) {
        val vm = viewModels.getValue(index) as CustomListListingsViewModel
        vm.loadBackdrop(customList)
    }

    /**
     * A strip that a sign-out removed still asks for its posters until the list drops it; the view
     * model is gone by then, so the request is let go.
     */
    fun setMedium(index: Int, medium: Medium) {
        val vm = viewModels[index] as MediaViewModel?
        vm?.fetchMedium(medium)
    }

    fun setMediumDetails(index: Int, medium: Medium) {
        val vm = viewModels[index] as MediaViewModel?
        vm?.fetchLocalizedMedium(medium)
    }

    /**
     * Pass a search query to all relevant viewmodels. Those that don't support search won't do
     * anything here
     */
    fun setSearchQuery(value: String) {
        searchQuery = value
        viewModels.values
                .filterIsInstance<MediaViewModel>()
                .forEach { it.setLanguage(value) }
    }

    /**
     * Non-media strips are always ready; for media strips the answer comes from the child's
     * start().
     */
    fun isReady(index: Int): Boolean {
        val vm = viewModels.getValue(index)
        return when (vm) {
            is MediaViewModel -> vm.start()
            else -> true
        }
    }

    //endregion


    //region Main ViewModel APIs

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    /**
     * Only configs new to the set build a child; one rebuild is scheduled for the whole batch, and
     * none when nothing was new.
     */
    fun addConfigs(configs: Collection<ListingConfig>) {
        var changed = false
        for (config in configs) {
            if (this.configs.add(config)) {
                when (config) {
                    is ListingConfig.MediaListingConfig -> addMediaViewModel(config)
                    is ListingConfig.FriendsActivityConfig -> addFriendsActivityViewModel(config)
                    is ListingConfig.CustomListsConfig -> addCustomListsViewModel(config)
                }
                changed = true
            }
        }
        if (changed) refreshCombinedItems()
    }

    fun removeConfigs(configs: Collection<ListingConfig>) {
        var changed = false
        for (config in configs) {
            if (this.configs.remove(config)) {
                // Detaching first stops later emissions from re-inserting the removed strip's
                // item.
                liveDataByIndex.remove(config.id)?.let(_combinedData::removeSource)
                itemsPerIndex.remove(config.id)
                // With the child gone, setMedium and setMediumDetails for this id return without
                // effect.
                viewModels.remove(config.id)
                changed = true
            }
        }
        if (changed) refreshCombinedItems()
    }

    //endregion

    class ListingsViewModelFactory(
            private val imageCache: ImageRepository,
            private val friendsRepository: FriendsRepository
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a ListingsViewModel, reading the API service from
         * TraktClientHolder at creation time.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val vm = ListingsViewModel(
                    imageCache,
                    TraktClientHolder.instance.service,
                    friendsRepository)
            return vm as T
        }
    }

}
