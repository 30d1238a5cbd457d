/*
 * Reads conversation data from Firestore and routes writes through injected collaborators.
 * Sending, muting and unmuting first check for a signed-in user. Each message query targets the
 * conversationMessages collection, matches on the conversation id, adds any equality filters and
 * orders newest first. Private handlers then parse each document and call back with a list or an
 * error. Mute and unmute turn the preference repository's callback API into suspend functions, and
 * conversation snapshots read back the muteAll flags those calls write.
 */
package app.conversation

import app.conversation.ConversationField.MEMBERS
import app.conversation.ConversationField.NOTIFICATION_PREFERENCES
import app.conversation.ConversationField.CONVERSATION_ID
import app.conversation.ConversationField.CREATED_ON
import app.conversation.ConversationField.ItemField.ITEM_ID
import app.conversation.ConversationField.ItemField.ITEM_TYPE
import app.conversation.ConversationField.TYPE
import app.messages.ConversationMessageFilter
import app.lorlavo.support.ResultCallback
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import movies.id.ItemRef

open class ConversationRepository(
    private val firestore: FirebaseFirestore,
    private val conversationMessageParser: MessageParser,
    private val auth: FirebaseAuth,
    private val writeMessageToConversation: ConversationMessageWriter,
    private val enableConversationNotifications: NotificationPreferenceRepository
) {

    /**
     * With nobody signed in this returns UserNotAuthenticated without touching Firestore.
     * Firestore failures come back as ConversationResult.Error rather than being thrown, because
     * MuteCallback resumes with them.
     */
    suspend fun muteConversation(conversationId: String): ConversationResult {
        val currentUserId = auth.currentUser?.uid
            ?: return ConversationResult.UserNotAuthenticated

        // The continuation must be resumed exactly once; a second resume throws
        // IllegalStateException.
        return suspendCoroutine { continuation ->
            enableConversationNotifications.muteConversation(
                conversationId,
                currentUserId,
                MuteCallback(continuation)
            )
        }
    }

    suspend fun unmuteConversation(conversationId: String): ConversationResult {
        val currentUserId = auth.currentUser?.uid
            ?: return ConversationResult.UserNotAuthenticated

        return suspendCoroutine { continuation ->
            enableConversationNotifications.unmuteConversation(
                conversationId,
                currentUserId,
                UnmuteCallback(continuation)
            )
        }
    }

    /**
     * Returns the Firestore ListenerRegistration, and the listener keeps firing until the caller
     * removes it. It receives every message at or after date, which is treated as epoch
     * milliseconds through Date, and each change delivers the whole matching list again.
     */
    open fun observeMessagesSince(
        conversationId: String,
        date: Long,
        filters: List<ConversationMessageFilter>,
        listener: ResultCallback<List<ConversationMessage>, Exception>
    ) = firestore.collection("conversationMessages")
        .whereEqualTo(CONVERSATION_ID.key, conversationId)
        .whereGreaterThanOrEqualTo(CREATED_ON.key, Date(date))
        .applyFilters(filters)
        .orderBy(CREATED_ON.key, Query.Direction.DESCENDING)
        .addSnapshotListener { value, error ->
            handleMessagesSnapshot(listener, this, value, error)
        }

    /**
     * Adds one equality clause per filter, in list order, so two filters yield
     * query.whereEqualTo(f1).whereEqualTo(f2). An empty list returns the query unchanged.
     */
    private fun Query.applyFilters(filters: List<ConversationMessageFilter>): Query =
        filters.fold(this) { query, filter ->
            query.whereEqualTo(filter.field, filter.value)
        }

    /**
     * Reports true while at least one user-typed message exists for this conversation and item,
     * and false otherwise. limit(1) is enough because only existence matters.
     */
    open fun observeLatestUserMessage(
        conversationId: String,
        itemType: ItemType,
        itemId: ItemRef,
        listener: (Result<Boolean>) -> Unit
    ) = firestore
        .collection("conversationMessages")
        .whereEqualTo(CONVERSATION_ID.key, conversationId)
        .whereEqualTo(ITEM_TYPE.key, itemType.value)
        .whereEqualTo(ITEM_ID.key, itemId.id.toLong())
        .whereEqualTo(TYPE.key, MessageType.USER_MESSAGE.value)
        .limit(1)
        .addSnapshotListener { value, error ->
            handleMessageExistsSnapshot(listener, value, error)
        }

    fun observeConversation(
        conversationId: String,
        listener: ResultCallback<ConversationDetails?, FirebaseFirestoreException>
    ) =
        firestore.collection("conversations")
            .document(conversationId)
            .addSnapshotListener { snapshot, error ->
                handleConversationSnapshot(this, conversationId, listener, snapshot, error)
            }

    open fun sendMessage(
        conversationId: String,
        parentType: String,
        parentId: String,
        text: String,
        itemType: ItemType?,
        itemId: ItemRef?,
        listener: SendMessageListener
    ) {
        // Without a signed-in user, onUserNotAuthenticated is called synchronously and no write is
        // attempted. Otherwise the current uid is passed as the sender, and SendCallback maps the
        // writer's result onto the listener.
        val currentUser = auth.currentUser
            ?: return listener.onUserNotAuthenticated()

        writeMessageToConversation.sendMessage(
            conversationId,
            parentType,
            parentId,
            currentUser.uid,
            text,
            itemType,
            itemId,
            SendCallback(listener)
        )
    }

    private fun handleConversationSnapshot(
        repository: ConversationRepository,
        conversationId: String,
        listener: ResultCallback<ConversationDetails?, FirebaseFirestoreException>,
        snapshot: DocumentSnapshot?,
        error: FirebaseFirestoreException?
    ) {
        // There are three outcomes: an existing document yields details, a snapshot of a missing
        // document yields success with null, and a null snapshot means Firestore supplied an
        // error.
        if (snapshot != null && snapshot.exists()) {
            @Suppress("UNCHECKED_CAST")
            val members = snapshot.get(MEMBERS.key) as Map<String, Any>
            val mutedUserIds = repository.getMutedUserIds(snapshot)
            // The keys of the members map are copied into a new HashSet; the values stored per
            // member are not used.
            listener.onSuccess(ConversationDetails(conversationId, HashSet(members.keys), mutedUserIds))
        } else if (snapshot != null) {
            listener.onSuccess(null)
        } else {
            listener.onError(error!!)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun getMutedUserIds(snapshot: DocumentSnapshot): Set<String> {
        // Preferences are keyed by user id, one map per user, matching the
        // notificationPreferences.<userId>.muteAll path that NotificationPreferenceRepository
        // writes. An absent field gives an empty set.
        val allPrefs = snapshot.get(NOTIFICATION_PREFERENCES.key) as Map<String, Map<String, Any>>?
            ?: return emptySet()

        // Only an exact Boolean true counts, so {u1: {muteAll: true}, u2: {}} yields {u1}. Once
        // unmuting deletes the flag, the user drops out of the set.
        return allPrefs.entries
            .filter { it.value["muteAll"] == true }
            .map { it.key }
            .toSet()
    }

    private fun handleMessageExistsSnapshot(
        listener: (Result<Boolean>) -> Unit,
        value: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        if (value != null) {
            listener(Result.success(!value.isEmpty))
        } else {
            listener(Result.failure(error!!))
        }
    }

    private fun handleMessagesSnapshot(
        listener: ResultCallback<List<ConversationMessage>, Exception>,
        repository: ConversationRepository,
        value: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        if (value != null) {
            // Documents the parser returns null for are dropped, so the list can be shorter than
            // the snapshot but keeps its newest-first order.
            val messages = value.documents
                .mapNotNull { document -> repository.conversationMessageParser.parse(document) }
                .toList()
            listener.onSuccess(messages)
        } else {
            listener.onError(error!!)
        }
    }

    open fun fetchOlderMessages(
        conversationId: String,
        oldestTimestamp: Long,
        filters: List<ConversationMessageFilter>,
        listener: ResultCallback<List<ConversationMessage>, Exception>
    ) {
        // Pages backwards with an inclusive bound, so a message created exactly at oldestTimestamp
        // is returned again. At most the 20 newest messages at or before it arrive, newest first,
        // in a single read rather than a live stream.
        firestore
            .collection("conversationMessages")
            .whereEqualTo(CONVERSATION_ID.key, conversationId)
            .whereLessThanOrEqualTo(CREATED_ON.key, Date(oldestTimestamp))
            .applyFilters(filters)
            .orderBy(CREATED_ON.key, Query.Direction.DESCENDING)
            .limit(20)
            .get()
            .addOnCompleteListener { task ->
                handleMessagesTask(listener, this, task)
            }
    }

    private fun handleMessagesTask(
        listener: ResultCallback<List<ConversationMessage>, Exception>,
        repository: ConversationRepository,
        task: Task<QuerySnapshot>
    ) {
        if (task.isSuccessful) {
            // A successful task with a null result is reported as an empty list, not as an error.
            val messages = task.result
                ?.documents
                ?.mapNotNull { document -> repository.conversationMessageParser.parse(document) }
                ?.toList()
                ?: emptyList()
            listener.onSuccess(messages)
        } else {
            listener.onError(task.exception!!)
        }
    }

    /**
     * onUserNotAuthenticated comes only from the repository's own sign-in check; the other two
     * come from the writer's result through SendCallback.
     */
    interface SendMessageListener {
        fun onSendSucceeded()
        fun onSendFailed(firestoreException: FirebaseFirestoreException)
        fun onUserNotAuthenticated()
    }

    private class SendCallback(
        private val listener: SendMessageListener
    ) : ResultCallback<Unit, FirebaseFirestoreException> {
        override fun onSuccess(value: Unit) {
            listener.onSendSucceeded()
        }

        override fun onError(error: FirebaseFirestoreException) {
            listener.onSendFailed(error)
        }
    }

    /**
     * Resumes the suspended muteConversation call with either outcome, so a Firestore failure
     * becomes a returned value instead of an exception.
     */
    private class MuteCallback(
        private val continuation: Continuation<ConversationResult>
    ) : ResultCallback<Unit, FirebaseFirestoreException> {
        override fun onSuccess(value: Unit) {
            continuation.resume(ConversationResult.Success)
        }

        override fun onError(error: FirebaseFirestoreException) {
            continuation.resume(ConversationResult.Error(error))
        }
    }

    private class UnmuteCallback(
        private val continuation: Continuation<ConversationResult>
    ) : ResultCallback<Unit, FirebaseFirestoreException> {
        override fun onSuccess(value: Unit) {
            continuation.resume(ConversationResult.Success)
        }

        override fun onError(error: FirebaseFirestoreException) {
            continuation.resume(ConversationResult.Error(error))
        }
    }
}
