package app.ralmelio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.MediaIds
import app.lorlavo.support.Result
import app.model.SharedList
import app.model.TraktUser
import app.trakt.SharedListRepository
import app.trakt.UserService
import app.trakt.UsersByIdCache
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import movies.id.NetflixMovieId

class SelvaLorViewModel(
    private val selvaLorRepository: SharedListRepository,
    private val usersRepository: UsersByIdCache,
    private val traktUsersRepository: UserService
) : ViewModel() {

    /**
     * Null means no state has arrived from the repository yet.
     */
    private val state: MutableLiveData<Result<List<Item>>?> = MutableLiveData(null)

    val selvaLorState: LiveData<Result<List<Item>>?> = state

    init {
        selvaLorRepository.selvaLorState
            .onEach { sharedListStates ->
                if (sharedListStates !is Result.Success) {
                    // Loading and Error hold no list, so they pass on as they are.
                    @Suppress("UNCHECKED_CAST")
                    state.value = sharedListStates as Result<List<Item>>
                    return@onEach
                }

                // numItems counts the second element of each pair, while members are resolved from
                // the shared list's own members.
                state.value = Result.Success(sharedListStates.result.map { sharedListWithItems ->
                    Item(
                        sharedList = sharedListWithItems.first,
                        numItems = sharedListWithItems.second.size,
                        members = sharedListWithItems.first.members.resolveMembers()
                    )
                })
            }
            .catch { exception ->
                state.value = Result.Error(exception)
            }
            .launchIn(viewModelScope)

    }

    // Looks up each member; the Trakt user is only fetched when the member has an id for it.
    private suspend fun List<NetflixMovieId>.resolveMembers(): List<Pair<MediaIds, TraktUser?>> = mapNotNull { id ->
        val ids = usersRepository.getUserById(id.value).getOrNull()
        // A member whose id lookup fails or yields nothing is left out, so members can be shorter
        // than the shared list's items.
        ids ?: return@mapNotNull null
        // Members without a tvdbId are kept with a null TraktUser instead of being dropped, so the
        // member list still shows them.
        val traktUser = ids.tvdbId?.let { traktUsersRepository.getUser(it).getOrNull() }
        ids to traktUser
    }

    data class Item(
        private val sharedList: SharedList,
        val numItems: Int,
        val members: List<Pair<MediaIds, TraktUser?>>
    ) {
        val list get() = sharedList
    }

    class Factory(
        private val selvaLorRepository: SharedListRepository,
        private val usersRepository: UsersByIdCache,
        private val traktUsersRepository: UserService
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this factory builds only SelvaLorViewModel, whatever
         * class is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SelvaLorViewModel(selvaLorRepository, usersRepository, traktUsersRepository) as T
        }
    }
}
