/*
 * Pages a conversation's messages from newest to oldest and keeps the head of the list live.
 * loadMessages fetches the page before lastTimestamp through initialListener, which appends it,
 * moves the paging cursor to its oldest message, then registers a repository listener for messages
 * newer than the list's first entry. pageListener prepends unseen messages, deduplicated through
 * loadedIds, signals a scroll when someone else sent one, and re-registers itself from the new
 * head. sendMessage reports through one-shot events, and onCleared removes the live listener and
 * blocks initialListener from attaching another.
 */
package app.viewmodel4

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import app.conversation.ConversationMessage
import app.conversation.ConversationRepository
import app.conversation.ItemType
import app.livedata.SingleLiveEvent
import app.messages.ConversationMessageFilter
import app.messages.defaultConversationMessageFilter
import app.messages.forItemType
import app.messages.forMovieId
import app.lorlavo.support.ResultCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import movies.id.ItemRef
import java.time.Instant
import java.time.ZonedDateTime

class ConversationViewModel
    (
    private val conversationId: String,
    private val parentType: String,
    private val parentId: String,
    private val parentItem: ItemType?,
    private val parentUser: ItemRef?,
    private val conversationsRepository: ConversationRepository,
    private val auth: FirebaseAuth,
    private val analytics: FirebaseAnalytics
) : ViewModel() {

    // Ids of every message placed in the list by either listener; pageListener uses the add result
    // to skip messages already shown.
    private val loadedIds = HashSet<String>()

    private val messages = MutableLiveData<java.util.ArrayList<ConversationMessage>>()

    // Each read builds a new mapped LiveData, so observers should keep the instance they get; the
    // list inside is the same object mutated in place.
    val getMessages: LiveData<java.util.ArrayList<ConversationMessage>>
        get() = messages.map { it }

    private val errors = SingleLiveEvent<Exception>()

    val getErrors: LiveData<Exception> = errors

    // Filters passed to every fetch and observe call; empty unless both parentItem and parentUser
    // are set.
    private val headerItems = buildHeaderItems()

    private var loading = false

    val isLoading: Boolean get() = loading

    private var lastMessageId: String? = null

    // Far-future start so the first page begins with the newest messages.
    private var lastTimestamp = ZonedDateTime.parse("9999-12-31T23:59:59.999999999Z")
        .toInstant().toEpochMilli()

    // Set when an older-page fetch adds nothing, and read through isEndReached.
    private var endReached = false

    private var listenerRegistration: ListenerRegistration? = null

    private var cleared = false

    private fun buildHeaderItems(): List<ConversationMessageFilter> {
        if (parentItem != null && parentUser != null) {
            return listOf(
                defaultConversationMessageFilter,
                forItemType(parentItem),
                forMovieId(parentUser)
            )
        }
        return listOf()
    }

    private val inputCleared = SingleLiveEvent<Unit>()

    val getInputCleared: LiveData<Unit> = inputCleared

    private val sendResult = SingleLiveEvent<kotlin.Result<Unit>>()

    val getSendResult: LiveData<kotlin.Result<Unit>> = sendResult

    private val scrollEvents = SingleLiveEvent<Unit>()

    val getScrollEvents: LiveData<Unit> = scrollEvents

    // pageListener is declared further down but is only read when a callback runs, after
    // construction has finished.
    private val initialListener: ResultCallback<List<ConversationMessage>, Exception> =
        object : ResultCallback<List<ConversationMessage>, Exception> {
            override fun onError(e: Exception) {
                loading = false
                errors.value = e
            }

            override fun onSuccess(data: List<ConversationMessage>) {
                loading = false

                val copy = java.util.ArrayList<ConversationMessage>()

                for (m in data) {
                    // Drops a message whose id matches the previous page's oldest message, so a
                    // repeated boundary message is not added twice.
                    if (m.id != lastMessageId) {
                        copy.add(m)
                    }
                }

                val existing = messages.value ?: java.util.ArrayList()
                existing.addAll(copy)
                messages.value = existing

                loadedIds.addAll(copy.map { it.id })

                // Example: a page ending with message m20 created at 1000 ms moves the cursor to
                // m20 and 1000, so the next loadMessages fetches from 1000; an empty page marks
                // the end instead.
                if (copy.isNotEmpty()) {
                    lastMessageId = copy[copy.lastIndex].id
                    lastTimestamp = copy[copy.lastIndex].createdOn.toInstant().toEpochMilli()
                } else {
                    endReached = true
                }

                // After onCleared the page is still appended, but no new listener is attached to
                // the cleared view model.
                if (cleared) return
                listenerRegistration?.remove()
                // Observes from the newest message in the list, or from 0 when the list is empty.
                val after = existing.firstOrNull()?.let {
                    it.createdOn.toInstant()?.toEpochMilli()
                } ?: 0L

                listenerRegistration = conversationsRepository.observeMessagesSince(
                    conversationId,
                    after,
                    headerItems,
                    pageListener
                )
            }
        }

    // Nothing here checks loading or endReached; callers read isLoading and isEndReached to decide
    // whether to request another page.
    fun loadMessages() {
        loading = true
        conversationsRepository.fetchOlderMessages(
            conversationId,
            lastTimestamp,
            headerItems,
            initialListener
        )
    }

    private val pageListener: ResultCallback<List<ConversationMessage>, Exception> =
        object : ResultCallback<List<ConversationMessage>, Exception> {
            override fun onError(e: Exception) {
                errors.value = e
            }

            override fun onSuccess(data: List<ConversationMessage>) {
                val existing = messages.value ?: java.util.ArrayList()
                // Comparing the set size before and after tells whether this delivery added
                // anything, which decides the re-registration below.
                val sizeBefore = loadedIds.size
                val new = java.util.ArrayList<ConversationMessage>()
                for (message in data) {
                    val added = loadedIds.add(message.id)
                    if (added) {
                        new.add(message)
                    }
                }
                if (new.isNotEmpty()) {
                    // New messages are newer than everything shown, so they go at index 0 to keep
                    // newest-first order.
                    existing.addAll(0, new)
                    messages.value = existing

                    val user = auth.currentUser
                    if (user != null && new.isNotEmpty()) {
                        for (message in new) {
                            // One message from a sender other than the current user is enough to
                            // emit a single scroll event for the whole batch.
                            if (message.sender != user.uid) {
                                scrollEvents.value = Unit
                                break
                            }
                        }
                    }
                }
                val sizeAfter = loadedIds.size
                // Re-registering only after growth moves the observed window to start at the new
                // head, so already shown messages are not delivered again.
                if (sizeAfter > sizeBefore) {
                    listenerRegistration?.remove()

                    val after = existing.firstOrNull()?.let {
                        it.createdOn.toInstant()
                    } ?: Instant.now()

                    // Passing this attaches the same pageListener object again.
                    listenerRegistration = conversationsRepository.observeMessagesSince(
                        conversationId,
                        after.toEpochMilli(),
                        headerItems,
                        this
                    )
                }
            }
        }

    fun isEndReached() = endReached

    // Exactly one listener callback reports the outcome, each through a one-shot event: not
    // authenticated clears the input, success logs an analytics event carrying the conversation id
    // and then reports success, failure reports the Firestore exception.
    fun sendMessage(text: String) {
        conversationsRepository.sendMessage(
            conversationId,
            parentType,
            parentId,
            text,
            parentItem,
            parentUser,
            object : ConversationRepository.SendMessageListener {
                override fun onUserNotAuthenticated() {
                    inputCleared.value = Unit
                }

                override fun onSendSucceeded() {
                    val payload = Bundle()
                    payload.putString("group_id", conversationId)
                    analytics.logEvent("sent_conversation_message", payload)
                    sendResult.value = kotlin.Result.success(Unit)
                }

                override fun onSendFailed(exception: FirebaseFirestoreException) {
                    sendResult.value = kotlin.Result.failure(exception)
                }
            })
    }


    // The flag is checked only by initialListener; removing the current registration stops live
    // updates.
    override fun onCleared() {
        cleared = true
        listenerRegistration?.remove()
    }

    class ConversationViewModelFactory(
        private val conversationId: String,
        private val parentType: String,
        private val parentId: String,
        private val parentItem: ItemType?,
        private val parentUser: ItemRef?,
        private val conversationsRepository: ConversationRepository,
        private val auth: FirebaseAuth,
        private val analytics: FirebaseAnalytics
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is not checked; the unchecked cast assumes the caller asked for
         * ConversationViewModel.
         */
        override fun <T : ViewModel> create(modelClass: java.lang.Class<T>): T {
            return ConversationViewModel(
                conversationId,
                parentType,
                parentId,
                parentItem,
                parentUser,
                conversationsRepository,
                auth,
                analytics
            ) as T
        }
    }
}
