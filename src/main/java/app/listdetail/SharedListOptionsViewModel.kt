/*
 * Holds one conversation's details and whether the signed-in user has its notifications on, and
 * mutes or unmutes it on request. Constructing the view model subscribes to the repository. Each
 * callback stores a success or failure in result and recomputes notificationsEnabled for the
 * current user. disableNotifications and enableNotifications act only once non-null details have
 * loaded. They launch the repository call and publish its outcome once through listState.
 * onCleared ends the subscription.
 */
package app.listdetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.conversation.ConversationDetails
import app.conversation.ConversationRepository
import app.conversation.ConversationResult
import app.livedata.SingleLiveEvent
import app.lorlavo.support.ResultCallback
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class SharedListOptionsViewModel(
    private val conversationId: String,
    private val auth: FirebaseAuth,
    private val conversationsRepository: ConversationRepository
) : ViewModel(), CoroutineScope {

    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = job

    /**
     * Null means unknown: no signed-in user, or no conversation loaded yet or found.
     */
    private val accessGranted = MutableLiveData<Boolean?>()
    private val result = MutableLiveData<Result<ConversationDetails?>>()
    private val messageState = SingleLiveEvent<ConversationResult>()

    val listState: LiveData<ConversationResult> = messageState

    /**
     * Registered during construction, so snapshots can arrive before any observer attaches.
     * LiveData keeps the latest value and delivers it when one does.
     */
    private var listener = conversationsRepository.observeConversation(conversationId,
        object : ResultCallback<ConversationDetails?, FirebaseFirestoreException> {
            override fun onError(error: FirebaseFirestoreException) {
                result.value = Result.failure(error)
            }

            override fun onSuccess(result: ConversationDetails?) {
                this@SharedListOptionsViewModel.result.value = Result.success(result)
                // Whether notifications are on depends on who is signed in; with no user it is null, as it is when
                // no conversation was found.
                val uid = auth.currentUser?.uid
                // Example: if a user is signed in but the snapshot holds no conversation,
                // result?.isNotMuted yields null, not false.
                accessGranted.value = if (uid != null) {
                    result?.isNotMuted(uid)
                } else {
                    null
                }
            }
        })

    override fun onCleared() {
        // Removing the registration first stops further snapshots from writing into this
        // instance's LiveData after it is cleared.
        listener.remove()
        job.cancel()
        super.onCleared()
    }

    fun disableNotifications() {
        // getOrNull is null both for a failure and for a success that carries null details, so
        // nothing is launched in either case.
        result.value?.getOrNull()?.let {
            // only makes sense if a conversation is loaded currently
            viewModelScope.launch {
                // viewModelScope runs on the main dispatcher, so assigning value here is allowed.
                // The result is emitted once through messageState.
                messageState.value = conversationsRepository.muteConversation(conversationId)
            }
        }
    }

    fun enableNotifications() {
        // Same guard as disableNotifications, but this path unmutes the conversation.
        result.value?.getOrNull()?.let {
            // only makes sense if a conversation is loaded currently
            viewModelScope.launch {
                messageState.value = conversationsRepository.unmuteConversation(conversationId)
            }
        }
    }

    val notificationsEnabled: LiveData<Boolean?>
        get() = accessGranted

    val listDetails: LiveData<Result<ConversationDetails?>>
        get() = result

    class Factory(
        private val conversationId: String,
        private val auth: FirebaseAuth,
        private val conversationsRepository: ConversationRepository
    ) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not checked. The unchecked cast assumes the caller asked for this view
            // model.
            return SharedListOptionsViewModel(conversationId, auth, conversationsRepository) as T
        }
    }
}
