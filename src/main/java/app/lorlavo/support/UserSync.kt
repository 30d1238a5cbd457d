/*
 * Mirrors Firebase Auth profile fields into the Realtime Database under the user's uid.
 */
package app.lorlavo.support

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase

/**
 * Copies the signed-in user's account details into their record, users/{uid}, where UserMapper
 * reads them back.
 */
object UserSync {
    @JvmStatic
    fun syncUser(database: FirebaseDatabase, user: FirebaseUser) {
        // Three separate setValue calls, not one atomic update; a null email, name or photo
        // deletes that child.
        val record = database.getReference("users").child(user.uid)
        record.child("email").setValue(user.email)
        record.child("name").setValue(user.displayName)
        record.child("photoUrl").setValue(user.photoUrl?.toString())
    }
}
