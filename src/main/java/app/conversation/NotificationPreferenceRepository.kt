/*
 * Writes a per-user mute flag into a conversation document's notificationPreferences map and
 * reports the outcome through a ResultCallback. Muting sets the flag to true and unmuting deletes
 * it. Both use a Firestore update, and their handlers report any failure to the crash reporter
 * before passing it to the listener.
 */
package app.conversation

import app.lorlavo.support.CrashReporter
import app.lorlavo.support.ResultCallback
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException

open class NotificationPreferenceRepository(
    private val firestore: FirebaseFirestore,
    private val crashReporter: CrashReporter
) {

    fun muteConversation(
        conversationId: String,
        userId: String,
        listener: ResultCallback<Unit, FirebaseFirestoreException>
    ) {
        // The dotted field path updates only this user's nested muteAll entry, leaving other
        // users' preferences and the rest of the document untouched. A Firestore update fails if
        // the conversation document does not exist.
        val updates = hashMapOf<String, Any>(
            "notificationPreferences.$userId.muteAll" to true
        )

        firestore.collection("conversations")
            .document(conversationId)
            .update(updates)
            .addOnCompleteListener { task ->
                handleMuteResult(listener, this, task)
            }
    }

    fun unmuteConversation(
        conversationId: String,
        userId: String,
        listener: ResultCallback<Unit, FirebaseFirestoreException>
    ) {
        // Deleting the flag clears the mute for this user
        val updates = hashMapOf<String, Any>(
            "notificationPreferences.$userId.muteAll" to FieldValue.delete()
        )

        firestore.collection("conversations")
            .document(conversationId)
            .update(updates)
            .addOnCompleteListener { task ->
                handleUnmuteResult(listener, this, task)
            }
    }

    private fun handleMuteResult(
        listener: ResultCallback<Unit, FirebaseFirestoreException>,
        repository: NotificationPreferenceRepository,
        task: com.google.android.gms.tasks.Task<Void>
    ) {
        if (task.isSuccessful) {
            listener.onSuccess(Unit)
        } else {
            // The failure is reported before the listener is told, so it is recorded even if the
            // listener throws.
            repository.crashReporter.report(task.exception!!)
            listener.onError(task.exception!! as FirebaseFirestoreException)
        }
    }

    private fun handleUnmuteResult(
        listener: ResultCallback<Unit, FirebaseFirestoreException>,
        repository: NotificationPreferenceRepository,
        task: com.google.android.gms.tasks.Task<Void>
    ) {
        if (task.isSuccessful) {
            listener.onSuccess(Unit)
        } else {
            repository.crashReporter.report(task.exception!!)
            listener.onError(task.exception!! as FirebaseFirestoreException)
        }
    }
}
