/*
 * Caches single-user lookups by id in memory, fetching misses through UserFetcher and resuming the
 * suspended caller with a Result. The instance registers itself with FirebaseAuth on creation and
 * empties the cache whenever no user is signed in.
 */
package app.trakt

import app.lorlavo.support.ListCallback
import app.model.MediaIds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.util.Optional
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import users.UserFetcher

open class UsersByIdCache(
        private val auth: FirebaseAuth,
        private val firebaseDatabase: FirebaseDatabase,
        private val usersByIdTask: UserFetcher,
    ) : FirebaseAuth.AuthStateListener {
    /**
     * An empty Optional records an id that was fetched with no user found: if fetchUsers returns
     * an empty list for "a", this and every later call for "a" give success(null) without fetching
     * again.
     */
    private val usersById: HashMap<String, Optional<MediaIds>> = HashMap()

    init {
        registerAuthListener()
    }

    private fun registerAuthListener() {
        auth.addAuthStateListener(this)
    }

    override fun onAuthStateChanged(auth: FirebaseAuth) {
        // Flush cache on logout
        if (auth.currentUser == null) usersById.clear()
    }

    open suspend fun getUserById(id: String): Result<MediaIds?> = suspendCoroutine { continuation ->
        val optionalUser = usersById[id]
        if (optionalUser != null)
            // Cache hit
            continuation.resume(Result.success(optionalUser.orElse(null)))
        else {
            // Cache miss
            usersByIdTask.fetchUsers(
                firebaseDatabase,
                java.util.Collections.singletonList(id),
                object : ListCallback<List<MediaIds>> {
                    override fun onSuccess(value: List<MediaIds>) {
                        val user = value.getOrNull(0)
                        usersById[id] = Optional.ofNullable(user)
                        continuation.resume(Result.success(user))
                    }

                    override fun onError(error: Exception) {
                        // Errors are not cached, so the next call for the same id fetches again.
                        continuation.resume(Result.failure(error))
                    }
                })
        }
    }
}
