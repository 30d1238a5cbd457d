/*
 * Writes under the database's users node, replacing any earlier slug. onComplete gets the finished
 * Task whether the write succeeded or failed.
 */
package app.time

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase

/**
 * Saves the signed-in user's Trakt slug in their record, users/{uid}/traktSlug.
 */
class ClockSource {
    fun saveSlug(database: FirebaseDatabase, user: FirebaseUser, slug: String, onComplete: (Task<Void>) -> Unit) {
        database.getReference("users").child(user.uid).child("traktSlug").setValue(slug)
            .addOnCompleteListener { onComplete(it) }
    }
}
