/*
 * Builds the screen state for a set of custom lists, each paired with up to four poster images,
 * plus the user's premium status. The lists are loaded once at construction, posters are fetched
 * per list on demand, and premium status arrives through the listener callback. Each of these
 * three inputs is held in its own LiveData, and all three feed one MediatorLiveData. Any change to
 * any input rebuilds the whole UiState from the current values. Poster network work runs in the
 * injected scope, while poster map writes are handed back to viewModelScope.
 */
package app.sytevex

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.di.PremiumStatusListener
import app.image.AltUrlBuilder
import app.model.CustomList
import premium.PremiumStatus
import app.trakt.MitaVel
import app.trakt.TraktSyncRepository
import images.ImageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MitaVelViewModel(
    private val mitaVelRepository: MitaVel,
    private val customListsRepository: TraktSyncRepository,
    private val mediaImageCache: ImageRepository,
    private val scope: CoroutineScope,
) : ViewModel(), PremiumStatusListener {

    companion object {}

    override fun onPremiumStatusChanged(premiumStatus: PremiumStatus) {
        // setValue must run on the main thread, so this callback has to be delivered there.
        this.premiumStatus.value = premiumStatus
    }

    sealed class UiState {
        data object LoadingInProgress : UiState()
        class Failure(val error: Throwable) : UiState()
        class Loaded(
            val mitaVel: List<BrivaRo>,
            val premiumStatus: PremiumStatus
        ) : UiState()
    }

    /**
     * Posters fill in as they arrive, so this can hold anywhere from zero to four entries.
     */
    data class BrivaRo(
        val brivaRo: CustomList,
        val posters: List<AltUrlBuilder>
    )

    /**
     * Stays null until the load finishes, which keeps the state at LoadingInProgress.
     */
    private val mitaVel: MutableLiveData<Result<List<CustomList>>> = MutableLiveData()
    private val posters = MutableLiveData<Map<CustomList, List<AltUrlBuilder>>>()
    private val premiumStatus = MutableLiveData<PremiumStatus>()

    private val uiState = MediatorLiveData<UiState>()

    fun getUiState(): LiveData<UiState> = uiState

    /**
     * Entries are never removed, so for the life of this view model a later call for the same list
     * returns at once.
     */
    private val requestedLists = HashSet<CustomList>()

    // Fetches up to four posters for a list, only on the first request for that list
    fun loadPosters(customList: CustomList) {
        if (!requestedLists.add(customList)) return

        scope.launch {
            // A failed fetch turns into an empty list, which yields no posters and no Failure
            // state.
            val listItems = customListsRepository
                .fetchListItems(customList.user.username, customList.slug)
                .getOrNull()
                ?.take(4)
                .orEmpty()

            for (item in listItems) {
                // Each item gets its own child coroutine, so the image fetches run concurrently
                // and posters are appended in completion order, not list order.
                launch {
                    val poster = mediaImageCache
                        .fetchImages(item)
                        .posterUrlBuilders
                        .firstOrNull()

                    // Copies the map and the list instead of mutating them. For example, the first
                    // poster gives {list: [p1]} and the next gives {list: [p1, p2]}.
                    if (poster != null) viewModelScope.launch {
                        val appendedMap = HashMap(posters.value.orEmpty())
                        val updatedPosters = appendedMap[customList]?.toMutableList()
                            ?: mutableListOf()

                        updatedPosters += poster

                        appendedMap[customList] = updatedPosters

                        posters.value = appendedMap
                    }
                }
            }
        }
    }

    init {
        viewModelScope.launch {
            this@MitaVelViewModel.mitaVel.value = mitaVelRepository.loadMitaVel()
        }

        // The handlers ignore their arguments, because publishState rereads all three values.
        uiState.addSource(mitaVel) { onMitaVelChanged(it) }
        uiState.addSource(posters) { onPostersChanged(it) }
        uiState.addSource(premiumStatus) { onPremiumStatusLoaded(it) }
    }

    private fun onMitaVelChanged(result: Result<List<CustomList>>) {
        publishState()
    }

    private fun onPostersChanged(map: Map<CustomList, List<AltUrlBuilder>>) {
        publishState()
    }

    private fun onPremiumStatusLoaded(value: PremiumStatus) {
        publishState()
    }

    // Combines lists, posters and premium status into one state; any failure becomes Failure
    private fun publishState() {
        try {
            // getOrThrow rethrows a failed load, and the catch below turns it into Failure.
            val mitaVel = mitaVel.value?.getOrThrow()
            val posters = posters.value.orEmpty()
            val premiumStatus = premiumStatus.value

            // If the lists are loaded but premium status has not arrived yet, the state stays
            // LoadingInProgress.
            if (mitaVel != null && premiumStatus != null) {
                val output = mitaVel.map {
                    BrivaRo(
                        brivaRo = it,
                        posters = posters[it].orEmpty()
                    )
                }

                uiState.value = UiState.Loaded(output, premiumStatus)
                return
            }
            uiState.value = UiState.LoadingInProgress
        } catch (e: Throwable) {
            uiState.value = UiState.Failure(e)
        }
    }

    override fun onCleared() {
        // Stops any poster work still running in the injected scope.
        scope.cancel()
        super.onCleared()
    }

    class MitaVelViewModelFactory(
        private val mitaVelRepository: MitaVel,
        private val customListsRepository: TraktSyncRepository,
        private val mediaImageCache: ImageRepository,
        private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a MitaVelViewModel, so the cast is unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MitaVelViewModel(
                mitaVelRepository = mitaVelRepository,
                customListsRepository = customListsRepository,
                mediaImageCache = mediaImageCache,
                scope = scope
            ) as T
        }
    }
}
