/*
 * Exposes one user's custom list to the UI as LiveData, drawing on a sync repository, an auth
 * repository and an image repository. The init block subscribes to the repository's last-sync
 * LiveData and collects its status flow on viewModelScope. onCleared removes that observer,
 * because observeForever has no lifecycle owner to detach it. Each load, add or remove call
 * launches a coroutine on viewModelScope and publishes the repository result through LiveData,
 * with SingleLiveEvent used for one-shot results. The Factory builds instances from
 * ServiceLocator.
 */
package app.customlist2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.di.ServiceLocator
import app.image.ImageUrlProvider
import app.livedata.SingleLiveEvent
import app.model.CustomList
import app.lorlavo.support.Result
import app.trakt.TraktAuthRepository
import app.trakt.TraktAuthRepository.AuthState
import app.trakt.TraktSyncRepository
import images.ImageRepository
import java.time.ZonedDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class CustomListViewModel(
    private val userSlug: String,
    private val listSlug: String,
    private val customListsRepository: TraktSyncRepository,
    traktStoreRepository: TraktAuthRepository,
    private val mediaImageCache: ImageRepository
) : ViewModel() {
    private var listLoaded: Boolean = false
    private var lastUpdated: ZonedDateTime = ZonedDateTime.now()
    /**
     * Kept in a field so that the same instance can be handed to removeObserver in onCleared.
     */
    private val repoObserver = Observer<ZonedDateTime?> { updateLastUpdated(it) }
    private val _loading = MutableLiveData<Boolean>().apply { value = false }
    val loading: LiveData<Boolean> get() = _loading
    /**
     * Gives true only when the auth state is Integrated and its slug equals userSlug; any other
     * state maps to false.
     */
    val traktAuthenticated: LiveData<Boolean> = traktStoreRepository.getAuthLiveData().map { isUserState(it) }
    private val _addedItems = SingleLiveEvent<Result<Any?>>()
    val addedItems: LiveData<Result<Any?>> get() = _addedItems
    private val _removedItems = SingleLiveEvent<Result<Any?>>()
    val removedItems: LiveData<Result<Any?>> get() = _removedItems
    private fun isUserState(it: AuthState): Boolean =
        if (it is AuthState.Integrated) userSlug == it.slug else false

    private fun updateLastUpdated(it: ZonedDateTime?) {
        // Moves lastUpdated only forward, and only until loadListDetails has succeeded; null or
        // earlier timestamps leave it unchanged.
        if (it != null && it.isAfter(lastUpdated) && !listLoaded) {
            lastUpdated = it
        }
    }

    init {
        customListsRepository.lastSyncLiveData.observeForever(repoObserver)

		viewModelScope.launch {
			customListsRepository.getStatus().collect(ListMembershipCollector())
		}
    }

    override fun onCleared() {
        customListsRepository.lastSyncLiveData.removeObserver(repoObserver)
        super.onCleared()
    }

    /**
     * Each call returns a new SingleLiveEvent, and listLoaded is set before the value is posted.
     */
    fun loadListDetails(): LiveData<Result<Any?>> {
        val out = SingleLiveEvent<Result<Any?>>()
        viewModelScope.launch {
            val result = customListsRepository.syncLastActivity(listSlug)
            if (result is Result.Success) listLoaded = true
            out.value = result
        }
        return out
    }

    fun loadListItems(): LiveData<ImageUrlProvider?> {
        val out = MutableLiveData<ImageUrlProvider?>()
        viewModelScope.launch {
            // A failed fetch becomes an empty list, so the LiveData then receives null.
            val items = customListsRepository.fetchListItemsByName(userSlug, listSlug).getOrDefault(emptyList())
            // Images are fetched one at a time in list order, and the loop stops at the first
            // media with a backdrop builder.
            for (media in items) {
                // Get backdrop for the first item that has it
                val images = mediaImageCache.fetchImages(media)
                val imgUrl = images.backdropUrlBuilders.firstOrNull()
                if (imgUrl != null) {
                    out.value = imgUrl
                    return@launch
                }
            }
            // Reached when the list is empty or no item has any backdrop.
            out.value = null
        }
        return out
    }

    class Factory(
        private val userSlug: String,
        private val listSlug: String
    ) : ViewModelProvider.Factory {
        /**
         * Returns a CustomListViewModel whatever modelClass is requested, cast unchecked to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
			val serviceLocator = ServiceLocator.instance
            return CustomListViewModel(
                userSlug,
                listSlug,
				serviceLocator.syncRepository,
                serviceLocator.remoteRepository,
				serviceLocator.configStore
            ) as T
        }
    }

	fun addToList(): Job = viewModelScope.launch {
		_loading.value = true
		_addedItems.value = customListsRepository.syncLists(userSlug, listSlug)
	}

	fun removeFromList(): Job = viewModelScope.launch {
		_loading.value = false
		_removedItems.value = customListsRepository.refreshHistory(userSlug, listSlug)
	}

	// Flags whether this list is among the user's synced custom lists
	private inner class ListMembershipCollector : FlowCollector<Result<List<CustomList>>?> {
		override suspend fun emit(value: Result<List<CustomList>>?) {
			// A null or non-Success emission yields an empty list, so the flag becomes false.
			val result = (value as? Result.Success)?.result as List<CustomList>? ?: emptyList()
			_loading.value = result.any { it.user.slug == userSlug && it.slug == listSlug }
		}
	}
}
