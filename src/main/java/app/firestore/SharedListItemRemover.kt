/*
 * Removes a title from a shared list: it finds the list's item documents whose traktId equals the
 * title's, then in one write batch deletes them all and adds a removal message to the
 * conversationMessages collection. removeItem drives the flow, queryItemsByTraktId turns the query
 * callback into a suspension through CompletionContinuation, and createRemoveItemMessage builds
 * the message fields. Results come back as a Result rather than as thrown exceptions.
 */
package app.firestore

import app.conversation.ConversationField
import app.conversation.MessageType
import app.firestore.fields.FieldName
import app.model.SharedList
import app.model.TitleDetails
import app.lorlavo.support.CrashReporter
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class SharedListItemRemover(
    private val firestore: FirebaseFirestore,
    private val crashReporter: CrashReporter
) {
    /**
     * Returns success without writing anything when no item matches, so no removal message is
     * posted for a title that is not in the list. Query errors surface as exceptions from
     * queryItemsByTraktId and are caught below, then returned as a failure without going to
     * crashReporter; only commit failures are logged.
     */
    suspend fun removeItem(movie: TitleDetails, sharedList: SharedList, userId: String): Result<Unit> {
        try {
            val items = queryItemsByTraktId(movie, sharedList)

            if (items.documents.isEmpty()) {
                return Result.success(Unit)
            }

            val batch = firestore.batch()

            // document() with no path creates a reference with a new generated id, so each removal
            // adds a new message rather than overwriting an earlier one.
            val chatMessageRef = firestore.collection("conversationMessages").document()
            val removeItemMessage = createRemoveItemMessage(movie, sharedList, userId)

            batch.set(chatMessageRef, removeItemMessage)

            // Every matching document is deleted, so several items with the same traktId all go,
            // and because the batch commits atomically the message and the deletions land together
            // or not at all.
            for (document in items.documents) {
                batch.delete(document.reference)
            }

            return suspendCoroutine { continuation ->
                val task = batch.commit()
                task.addOnCompleteListener { writeBatchTask ->
                    if (writeBatchTask.isSuccessful) {
                        continuation.resume(Result.success(Unit))
                    } else {
                        val exception = writeBatchTask.exception!!
                        crashReporter.logException(exception)
                        continuation.resume(Result.failure(exception))
                    }
                }
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    suspend fun queryItemsByTraktId(
        movie: TitleDetails,
        sharedList: SharedList
    ): QuerySnapshot {

        // The continuation is resumed from the task's listener, either with the snapshot or with
        // the task's exception, which the suspended caller sees as a throw.
        return suspendCoroutine { continuation ->

            firestore.collection("selvaLor")
                .document(sharedList.id)
                .collection(FieldName.ITEMS.key)
                .whereEqualTo("traktId", movie.traktId.id)
                .get()
                .addOnCompleteListener(CompletionContinuation(continuation))

        }
    }

    private class CompletionContinuation<T>(
        val cont: Continuation<T>
    ) : OnCompleteListener<T> {
        override fun onComplete(task: Task<T>) {
            if (task.isSuccessful) {
                cont.resume(task.getResult()!!)
            } else {
                cont.resumeWithException(task.exception!!)
            }
        }
    }

    fun createRemoveItemMessage(
        movie: TitleDetails,
        sharedList: SharedList,
        userId: String
    ): Map<String, Any> {
        val messageMap_ = mutableMapOf<String, Any>()

        messageMap_[ConversationField.TYPE.key] = MessageType.SHARED_LIST_ITEM_REMOVED.value
        messageMap_[ConversationField.SENDER.key] = userId
        messageMap_[ConversationField.CREATED_ON.key] = FieldValue.serverTimestamp()
        messageMap_[ConversationField.CONVERSATION_ID.key] = sharedList.conversationId
        messageMap_[ConversationField.SharedListItemField.SHARED_LIST_ID.key] = sharedList.id
        messageMap_[ConversationField.SharedListItemField.SHARED_LIST_NAME.key] = sharedList.name
        // The item type is always written as "movie", whatever title is passed in.
        messageMap_[ConversationField.SharedListItemField.ITEM_TYPE.key] = "movie"
        messageMap_[ConversationField.SharedListItemField.TRAKT_ID.key] = movie.traktId.id
        messageMap_[ConversationField.SharedListItemField.ITEM_TITLE.key] = movie.title

        return messageMap_
    }

}
