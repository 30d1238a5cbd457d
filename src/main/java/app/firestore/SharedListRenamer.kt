/*
 * Renames a shared list by committing one write batch that sets the list document's name field to
 * the new input and adds a rename message to conversationMessages. renameList builds and commits
 * the batch, and createRenameMessage records both the old and the new name; a commit failure is
 * logged through crashReporter and returned as a failed Result.
 */
package app.firestore

import app.conversation.ConversationField
import app.conversation.MessageType
import app.firestore.fields.FieldName
import app.model.SharedList
import app.lorlavo.support.CrashReporter
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SharedListRenamer (private val firestore: FirebaseFirestore,
                         private val crashReporter: CrashReporter) {

    suspend fun renameList(userId: String, sharedList: SharedList, input: String): Result<Unit> {
        val batch = firestore.batch()

        // The input is written as given, and the update changes only the name field of the list
        // document.
        val sharedListUpdate = mapOf(
            FieldName.NAME.key to input
        )

            val newChatMessageRef = firestore.collection("conversationMessages").document()
            val message = createRenameMessage(userId, sharedList, input)
            batch.set(newChatMessageRef, message as Map<String, Any>)

            batch.update(firestore.collection("selvaLor").document(sharedList.id),
                sharedListUpdate as Map<String, Any>
            )

        // The message and the name change are committed atomically, so the conversation never
        // shows a rename that was not applied.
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

    private fun createRenameMessage(
        userId: String,
        sharedList: SharedList,
        newName: String
    ): Map<String, Any> {
        val message = mutableMapOf<String, Any>()
        message[ConversationField.TYPE.key] = MessageType.SHARED_LIST_RENAMED.value
        message[ConversationField.SENDER.key] = userId
        message[ConversationField.CREATED_ON.key] = FieldValue.serverTimestamp()
        message[ConversationField.CONVERSATION_ID.key] = sharedList.conversationId
        // The old name comes from the SharedList passed in, so it is whatever name the caller last
        // held, not a value re-read from the database.
        message[ConversationField.RenameField.OLD_NAME.key] = sharedList.name
        message[ConversationField.RenameField.NEW_NAME.key] = newName
        message[ConversationField.RenameField.SHARED_LIST_ID.key] = sharedList.id

        return message
    }

}
