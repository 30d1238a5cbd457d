/*
 * Creates a shared list with two Firestore writes in a fixed order. The first adds a document to
 * conversations whose members map holds the creator. The second adds a selvaLor document with the
 * title, a server timestamp, the creator as sole member and admin, and the id from the first
 * write, so the order of the two calls cannot change. Both callback Tasks are bridged into
 * coroutines with suspendCoroutine, and failures come back as Result.failure instead of being
 * thrown.
 */
package app.firestore

import app.firestore.fields.FieldName

import app.conversation.ConversationField
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

open class ConversationCreator constructor(private val firestore: FirebaseFirestore) {

    /**
     * The returned id is the generated selvaLor document id, not the conversation id. A failed
     * first write throws out of createConversationDoc and is caught below, while a failed second
     * write resumes directly with a failure.
     */
    open suspend fun createConversation(title: String, userId: String): Result<String> = try {
            val conversationId = createConversationDoc(userId)
            // Members and admins are lists here, whereas the conversation document stores members
            // as a map from user id to true.
            val conversation = hashMapOf(
                FieldName.NAME.value to title,
                FieldName.CREATED_ON.value to FieldValue.serverTimestamp(),
                FieldName.MEMBERS.value to listOf(userId),
                FieldName.ADMINS.value to listOf(userId),
                FieldName.CONVERSATION_ID.value to conversationId
            )
            suspendCoroutine { continuation ->
                firestore.collection("selvaLor").add(conversation)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            continuation.resume(Result.success(task.result.id))
                        } else {
                            continuation.resume(Result.failure(task.exception!!))
                        }
                    }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * Suspends until the add completes, then yields the generated document id or throws the task's
     * exception through ConversationCompleteListener.
     */
    private suspend fun createConversationDoc(userId: String): String =
        suspendCoroutine { continuation ->
            val conversation = hashMapOf(ConversationField.MEMBERS.value to mapOf(userId to true))
            firestore.collection("conversations").add(conversation)
                .addOnCompleteListener(ConversationCompleteListener(continuation))
        }

    private class ConversationCompleteListener constructor(
        private val continuation: Continuation<String>
    ) : OnCompleteListener<DocumentReference> {

        override fun onComplete(task: Task<DocumentReference>) {
            if (task.isSuccessful) {
                continuation.resume(task.result.id)
            } else {
                continuation.resumeWithException(task.exception!!)
            }
        }
    }
}
