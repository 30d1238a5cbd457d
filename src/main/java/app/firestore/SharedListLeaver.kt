/*
 * Removes a user from a shared list in one write batch: it takes the user out of the list's admins
 * and members arrays, posts a leave message to conversationMessages, applies leaveConversation to
 * the batch and, when the user is the list's first admin, promotes another member. leaveList
 * builds and commits the batch, and createLeaveMessage supplies the message fields.
 */
package app.firestore

import app.conversation.ConversationField
import app.conversation.leaveConversation
import app.conversation.MessageType
import app.firestore.fields.FieldName
import app.model.SharedList
import app.lorlavo.support.CrashReporter
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SharedListLeaver(
    private val firestore: FirebaseFirestore,
    private val crashReporter: CrashReporter
) {

    suspend fun leaveList(sharedList: SharedList, userId: String): Result<Unit> {
            val batch = firestore.batch()

            val sharedListUpdate = mutableMapOf<String, Any>()
            val admins = mutableMapOf<String, Any>()

            // When the leaving user is the first admin, another member becomes admin
            val firstAdmin = sharedList.admins.firstOrNull()
            // Only the first admin triggers a handover; a user who is a later admin is simply
            // removed from admins.
            if (firstAdmin?.value == userId) {
                // The new admin is the last remaining member in list order: with members a, b, c
                // and a leaving as first admin, b and c remain and c becomes admin.
                val filterOutActiveUser = sharedList.members.filterNot {
                    it.value == userId
                }

                // lastOrNull() gives null when the leaving user is the only member, and then no
                // admin is handed over.
                val newAdmin = filterOutActiveUser.lastOrNull()
                if (newAdmin != null) {
                    // The union goes in a separate map because a map holds one value per key and
                    // ADMINS already carries the arrayRemove; the two updates run in batch order,
                    // so the removal applies before the addition.
                    admins[FieldName.ADMINS.key] = FieldValue.arrayUnion(newAdmin.value)
                }
            }

            // arrayRemove on both arrays is applied whether or not the user is actually listed
            // there.
            sharedListUpdate[FieldName.ADMINS.key] = FieldValue.arrayRemove(userId)
            sharedListUpdate[FieldName.MEMBERS.key] = FieldValue.arrayRemove(userId)

            val newChatMessageRef = firestore.collection("conversationMessages").document()
            val message = createLeaveMessage(userId, sharedList)

            batch.set(newChatMessageRef, message)
            batch.update(firestore.collection("selvaLor").document(sharedList.id),
                sharedListUpdate
            )
            if (admins.isNotEmpty()) {
                batch.update(firestore.collection("selvaLor").document(sharedList.id),
                    admins
                )
            }
            batch.leaveConversation(firestore, sharedList.conversationId, userId)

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

    private fun createLeaveMessage(userId: String, sharedList: SharedList): Map<String, Any> {
        val message = mutableMapOf<String, Any>()
        message[ConversationField.TYPE.key] = MessageType.SHARED_LIST_USER_LEFT.value
        message[ConversationField.SENDER.key] = userId
        message[ConversationField.CREATED_ON.key] = FieldValue.serverTimestamp()
        message[ConversationField.CONVERSATION_ID.key] = sharedList.conversationId
        message[ConversationField.JoinField.SHARED_LIST_ID.key] = sharedList.id

        return message
    }

}
