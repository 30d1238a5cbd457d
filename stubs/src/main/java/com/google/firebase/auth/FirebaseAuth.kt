// Stand-in for Firebase Authentication: no sign-in service is reached. It stays signed out until an
// account is made with an email and password (kept in memory) or signed in again with them;
// listeners hear each change on the main thread.
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthUserCollisionException internal constructor(message: String) : Exception(message)

class FirebaseAuthInvalidCredentialsException internal constructor(message: String) : Exception(message)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /**
     * Held in memory only, so a restart signs out; Firebase keeps the signed-in user across
     * restarts.
     */
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = ArrayList<AuthStateListener>()

    /** Like the real client, a new listener hears the current state once, after registration. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        Handler(Looper.getMainLooper()).post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /** Email to the password and uid of each account made here. */
    private val accounts = HashMap<String, Pair<String, String>>()

    /** Makes an account and signs it in; an email that has one already is refused. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // No check of the email's form or the password's length is made, while Firebase refuses
        // malformed emails and passwords under six characters.
        if (synchronized(accounts) { accounts.putIfAbsent(email, password to UUID.randomUUID().toString()) } != null) {
            return Tasks.forException(FirebaseAuthUserCollisionException("The email address is already in use by another account."))
        }
        return signInWithEmailAndPassword(email, password)
    }

    /** Signs in the account made with this email, when the password is its own. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val (ownPassword, uid) = synchronized(accounts) { accounts[email] }
            ?: return Tasks.forException(FirebaseAuthInvalidCredentialsException("There is no user record corresponding to this identifier."))
        if (ownPassword != password) return Tasks.forException(FirebaseAuthInvalidCredentialsException("The password is invalid."))
        currentUser = FirebaseUser(uid, email, null, null)
        notifyListeners()
        return Tasks.forResult(AuthResult(currentUser))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun notifyListeners() {
        ArrayList(listeners).forEach { l -> Handler(Looper.getMainLooper()).post { l.onAuthStateChanged(this) } }
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
