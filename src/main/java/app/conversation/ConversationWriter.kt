package app.conversation

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.WriteBatch

/**
 * Adds a user to a conversation's members, or takes them out, within a batch that the caller
 * commits.
 */
object ConversationWriter {
    fun addMember(batch: WriteBatch, firestore: FirebaseFirestore, conversationId: String, userId: String) {
        batch.update(firestore.collection("conversations").document(conversationId), mapOf("${ConversationField.MEMBERS}.$userId" to true))
    }

    fun removeMember(batch: WriteBatch, firestore: FirebaseFirestore, conversationId: String, userId: String) {
        batch.update(firestore.collection("conversations").document(conversationId), mapOf("${ConversationField.MEMBERS}.$userId" to FieldValue.delete()))
    }
}
