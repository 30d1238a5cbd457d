package app.firebase

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

/**
 * Listens to sign-in changes: for a signed-in user the messaging token
 * is sent to the backend, otherwise the stored token is cleared
 */
class TokenRefresher(private val context: Context, auth: FirebaseAuth, private val firebaseMessaging: FirebaseMessaging) {

    /**
     * Coroutines here outlive any single auth callback and are never cancelled by this class.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private val authListener = FirebaseAuth.AuthStateListener { auth ->
        val user = auth.currentUser
        if (user != null) {
            // The token is fetched asynchronously, so a user who signs out before it arrives may
            // still have it sent.
            firebaseMessaging.token.addOnSuccessListener { token ->
                scope.launch {
                    FcmTokenStore.sendToken(context, user.uid, token)
                }
            }
        } else {
            // Clearing the stored token makes the next sign-in send the token again, even if it is
            // unchanged.
            FcmTokenStore.saveToken(context, null)
        }

    }

    init {
        // Firebase calls the listener once on registration with the current state, so an already
        // signed-in user is handled at construction.
        auth.addAuthStateListener(authListener)
    }

    companion object
}
