/*
 * Adds a user to a shared list by committing one write batch that puts the user in the list's
 * members array, applies joinConversation to the same batch for the list's conversation, and adds
 * a join message to conversationMessages. joinList builds and commits the batch, createJoinMessage
 * supplies the message fields, and a commit failure is logged and returned as a failed Result.
 */
package app.firestore

import app.conversation.ConversationField
import app.conversation.joinConversation
import app.conversation.MessageType
import app.firestore.fields.FieldName
import app.model.SharedList
import app.lorlavo.support.CrashReporter
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SharedListJoiner(
    private val firestore: FirebaseFirestore,
    private val crashReporter: CrashReporter
) {

    suspend fun joinList(sharedList: SharedList, userId: String): Result<Unit> {
        val batch = firestore.batch()

        val sharedListUpdate = mapOf(
            FieldName.MEMBERS.key to FieldValue.arrayUnion(userId)
        )
        batch.update(firestore.collection("selvaLor").document(sharedList.id),
            sharedListUpdate as Map<String, Any>
        )

        // This is called before the commit, so whatever it places in the batch is applied
        // atomically with the member update and the message.
        batch.joinConversation(firestore, sharedList.conversationId, userId)

        val newChatMessageRef = firestore.collection("conversationMessages").document()
        val message = createJoinMessage(userId, sharedList)
        batch.set(newChatMessageRef, message as Map<String, Any>)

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
    }

    private fun createJoinMessage(
        userId: String,
        sharedList: SharedList
    ): Map<String, Any> {
        val message = mutableMapOf<String, Any>()
        message[ConversationField.TYPE.key] = MessageType.SHARED_LIST_USER_JOINED.value
        message[ConversationField.SENDER.key] = userId
        // serverTimestamp is replaced by the server's time when the batch is written, so message
        // ordering does not depend on the device clock.
        message[ConversationField.CREATED_ON.key] = FieldValue.serverTimestamp()
        message[ConversationField.CONVERSATION_ID.key] = sharedList.conversationId
        message[ConversationField.JoinField.SHARED_LIST_ID.key] = sharedList.id

        return message as Map<String, Any>
    }

}
