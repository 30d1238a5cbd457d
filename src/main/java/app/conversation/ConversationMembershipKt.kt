/*
 * Adds membership changes for one conversation document to a caller's WriteBatch, keyed by
 * fieldKey(userId); nothing is written until that batch is committed.
 */
package app.conversation

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.WriteBatch
import movies.id.fieldKey

fun WriteBatch.joinConversation(firestore: FirebaseFirestore, conversationId: String, userId: String) {
    val changesMap = HashMap<String, Any>()
    changesMap["members.${fieldKey(userId)}"] = true
    // Clearing only muteAll means a rejoining user starts unmuted, while any other stored
    // preferences for that user stay.
    changesMap["notificationPreferences.${fieldKey(userId)}.muteAll"] = FieldValue.delete()
    update(firestore.collection("conversations").document(conversationId), changesMap)
}

fun WriteBatch.leaveConversation(firestore: FirebaseFirestore, conversationId: String, userId: String) {
    val changesMap = HashMap<String, Any>()
    changesMap["members.${fieldKey(userId)}"] = FieldValue.delete()
    // Leaving deletes the user's whole preferences entry, not only muteAll.
    changesMap["notificationPreferences.${fieldKey(userId)}"] = FieldValue.delete()
    update(firestore.collection("conversations").document(conversationId), changesMap)
}
