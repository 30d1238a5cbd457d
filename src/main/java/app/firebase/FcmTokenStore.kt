package app.firebase

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.sync.Semaphore
import movies.MovieServiceHolder

/**
 * Saves the device push notification token to the preferences
 * and sends it to the backend when it has changed
 */
object FcmTokenStore {

    private const val KEY_FIREBASE_INSTANCE_ID_TOKEN = "firebase_instance_id_token"

    // lets only one token be sent at a time
    private val lock = Semaphore(1)

    /**
     * Tries to get the token from [PreferenceManager],
     * will return null if it cannot find the token
     */
    fun getToken(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_FIREBASE_INSTANCE_ID_TOKEN, null)
    }

    /**
     * If the token is new (i.e. not saved to the preferences)
     * it is sent to the backend.
     * After successful sending, the token is saved.
     * Failures are reported to Crashlytics.
     */
    suspend fun sendToken(context: Context, userId: String, token: String) {
        // Held across the comparison and the network call so two sends of the same token cannot
        // both see it as new and register twice.
        lock.acquire()
        try {
            // A null stored token never equals a real token, so the first send always registers.
            if (token != getToken(context)) {
                // check needed to avoid duplicate registration
                val movieService = MovieServiceHolder.movieService
                try {
                    // registers the token for the user id
                    movieService.registerToken(userId, token)
                    // Saved only after registration succeeds; on failure the stored value stays
                    // old, so the next call retries.
                    saveToken(context, token)
                } catch (e: Exception) {
                    // Errors are swallowed here, so callers never learn that sending failed.
                    FirebaseCrashlytics.getInstance()
                        .recordException(
                            RuntimeException(
                                "Exception while sending firebase token",
                                e,
                            )
                        )
                }
            }
        } finally {
            // Released in finally so a cancelled coroutine or a thrown error cannot leave the
            // semaphore taken forever.
            lock.release()
        }
    }

    /**
     * Saves the push notification token
     * to disk so it can be retrieved later from [getToken]
     */
    fun saveToken(context: Context, token: String?) {
        // apply writes to disk asynchronously, but reads through getToken see the new value at
        // once.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(KEY_FIREBASE_INSTANCE_ID_TOKEN, token)
            .apply()
    }

}
