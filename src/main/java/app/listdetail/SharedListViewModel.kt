/*
 * Follows one shared list as a flow from SharedListRepository and turns each emission into a State
 * for the screen. For each emission, stateOf looks up every member's user record and every item's
 * movie, then checks the signed-in Firebase user against the member and admin ids. The four
 * actions all go through act, which needs a loaded list and a signed-in user and otherwise does
 * nothing; each action's outcome is published once on actionResult. Both the flow and the actions
 * run in viewModelScope, so they stop when the ViewModel is cleared.
 */
package app.listdetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.conversation.ConversationRepository
import app.livedata.SingleLiveEvent
import app.model.SharedList
import app.model.TitleDetails
import app.trakt.SharedListRepository
import app.trakt.UsersByIdCache
import com.google.firebase.auth.FirebaseAuth
import images.ImageRepository
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * One shared list: its name, members and movies (each read from Trakt by its id), and the
 * signed-in user's actions on it: rename, delete, join and leave.
 */
class SharedListViewModel(
    sharedListId: String,
    private val sharedListRepository: SharedListRepository,
    private val usersRepository: UsersByIdCache,
    private val traktClient: TraktApiService,
    private val auth: FirebaseAuth,
) : ViewModel() {

    /**
     * memberNames can be shorter than the list's members, because a member whose user lookup fails
     * is left out; movies can likewise be shorter than the items.
     */
    data class State(
        val sharedList: SharedList,
        val movies: List<TitleDetails>,
        val memberNames: List<String>,
        val isMember: Boolean,
        val isAdmin: Boolean,
    )

    private val state = MutableLiveData<Result<State?>>()
    /**
     * A single event, so each action's outcome is delivered once rather than replayed.
     */
    private val actions = SingleLiveEvent<Result<Unit>>()

    /** The list as it stands; a success holding null once the list is gone. */
    val listState: LiveData<Result<State?>> = state

    /** The outcome of each rename, delete, join or leave. */
    val actionResult: LiveData<Result<Unit>> = actions

    init {
        // Each emission pairs the list, or null if the list is gone, with its items. A failed
        // emission stays a failure. catch turns an exception thrown by the flow into a failed
        // state and ends the collection. stateOf suspends inside onEach, so a slow lookup delays
        // the handling of the next emission.
        sharedListRepository.watchSharedList(sharedListId)
            .onEach { result -> state.value = result.map { (list, items) -> list?.let { stateOf(it, items) } } }
            .catch { state.value = Result.failure(it) }
            .launchIn(viewModelScope)
    }

    private suspend fun stateOf(list: SharedList, items: List<SharedList.Item>): State {
        // When no one is signed in, uid is null, so isMember and isAdmin are both false.
        val uid = auth.currentUser?.uid
        // A member shows under their account's name, else the email it was made with.
        val names = list.members.mapNotNull { id -> usersRepository.getUserById(id.value).getOrNull()?.let { it.imdbId ?: it.slug } }
        return State(
            list,
            items.mapNotNull { traktClient.getMovie(it.movieId) },
            names,
            list.members.any { it.value == uid },
            list.admins.any { it.value == uid },
        )
    }

    private fun act(action: suspend (SharedList, String) -> Result<Unit>) {
        // Before the first state arrives, after a failure, or once the list is gone, the action is
        // skipped without any result.
        val list = state.value?.getOrNull()?.sharedList ?: return
        val uid = auth.currentUser?.uid ?: return
        // viewModelScope runs on the main thread, so the outcome can be set directly.
        viewModelScope.launch { actions.value = action(list, uid) }
    }

    fun rename(name: String) = act { list, uid -> sharedListRepository.renameSharedList(list, name, uid) }

    /**
     * Delete does not use the uid, yet act still requires a signed-in user before it runs.
     */
    fun delete() = act { list, _ -> sharedListRepository.deleteSharedList(list) }

    fun join() = act { list, uid -> sharedListRepository.joinSharedList(list, uid) }

    fun leave() = act { list, uid -> sharedListRepository.leaveSharedList(list, uid) }

    /** Takes the arguments that the list's screens hand it; the images and the chat are read elsewhere. */
    class ViewModelFactory(
        private val sharedListId: String,
        private val sharedListRepository: SharedListRepository,
        @Suppress("unused") imageRepository: ImageRepository,
        private val usersRepository: UsersByIdCache,
        private val traktClient: TraktApiService,
        private val auth: FirebaseAuth,
        @Suppress("unused") conversationRepository: ConversationRepository,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds SharedListViewModel, leaving out the image and
         * conversation repositories.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SharedListViewModel(sharedListId, sharedListRepository, usersRepository, traktClient, auth) as T
    }
}
