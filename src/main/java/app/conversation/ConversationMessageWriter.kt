/*
 * Sends a user message to a Firestore conversation in one write batch, so adding the sender to the
 * conversation's members and creating the message document succeed or fail together. sendMessage
 * builds both payloads with the private builders and commits the batch, and onBatchComplete turns
 * the finished task into one call on the caller's ResultCallback.
 */
package app.conversation

import app.lorlavo.support.ResultCallback
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.firestore.FieldValue
import movies.id.ItemRef

open class ConversationMessageWriter(private val firestore: FirebaseFirestore) {

  open fun sendMessage(conversationId: String, parentType: String, parentId: String, senderId: String,
      text: String, itemType: ItemType?, itemId: ItemRef?, listener: ResultCallback<Unit, FirebaseFirestoreException>) {

    val writer: WriteBatch = firestore.batch()

    // update, unlike set, fails when the conversation document does not exist, and that failure
    // fails the whole batch, the message included.
    writer.update(firestore.collection("conversations").document(conversationId), buildMembersUpdate(senderId))
    // document() with no argument gives the message a new random ID, so each call creates a
    // separate message.
    writer.set(firestore.collection("conversationMessages").document(),
        buildMessageData(conversationId, senderId, parentType, parentId, text, itemType, itemId))

    writer.commit().addOnCompleteListener { task -> onBatchComplete(listener, task) }
  }

  // Marks the sender as a member of the conversation via a dotted field path
  private fun buildMembersUpdate(senderId: String): Map<String, Any> {
    val output = HashMap<String, Any>()

    // The dotted key sets only the sender's entry in the members map and leaves the other entries
    // as they are.
    output["${ConversationField.MEMBERS.key}.$senderId"] = true

    return output
  }

  private fun buildMessageData(convoId: String, sender: String, parentType: String, parentId: String,
      message: String, itemType: ItemType?, itemId: ItemRef?): Map<String, Any> {

    val messageData = HashMap<String, Any>()

    messageData[ConversationField.CONVERSATION_ID.key] = convoId
    messageData[ConversationField.SENDER.key] = sender
    messageData[ConversationField.TYPE.key] = MessageType.USER_MESSAGE.value
    messageData[ConversationField.CREATED_ON.key] = FieldValue.serverTimestamp()
    messageData[ConversationField.ItemField.PARENT_TYPE.key] = parentType
    messageData[ConversationField.ItemField.PARENT_ID.key] = parentId
    messageData[ConversationField.ItemField.TEXT.key] = message

    // The item fields are written only as a pair; if either one is null, neither is stored.
    if (itemType != null && itemId != null) {
      messageData[ConversationField.ItemField.ITEM_TYPE.key] = itemType.value
      messageData[ConversationField.ItemField.ITEM_ID.key] = itemId.id.toLong()
    }

    return messageData
  }

  companion object {
    private fun onBatchComplete(listener: ResultCallback<Unit, FirebaseFirestoreException>, task: Task<*>) {
      when {
        task.isSuccessful -> listener.onSuccess(Unit)
        else -> listener.onError(task.exception!! as FirebaseFirestoreException)
      }
    }
  }
}
