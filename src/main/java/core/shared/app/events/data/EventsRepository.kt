/*
 * Reads and writes event documents in Firestore, turning each Task into a suspend call through a
 * private await.
 */
package core.shared.app.events.data

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import core.shared.app.events.data.model.MovieEvent
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** The users' events, kept in Firestore's "events" collection. */
class EventsRepository(private val firestore: FirebaseFirestore) {

    private val events get() = firestore.collection("events")

    /**
     * Resumes with the task's result on success; otherwise it throws the task's exception into the
     * caller.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCoroutine { continuation ->
        addOnCompleteListener { task ->
            if (task.isSuccessful) continuation.resume(task.result) else continuation.resumeWithException(task.exception!!)
        }
    }

    /**
     * Fetches every event document of the owner and counts them.
     */
    suspend fun countEvents(ownerId: String): Int = events.whereEqualTo("ownerId", ownerId).get().await().size()

    suspend fun createEvent(ownerId: String, title: String, startMillis: Long): MovieEvent {
        // document() creates the id locally, so the id is known for the returned MovieEvent.
        val document = events.document()
        document.set(mapOf("title" to title, "ownerId" to ownerId, "startMillis" to startMillis)).await()
        return MovieEvent(document.id, title, ownerId, startMillis)
    }

    suspend fun getEvent(id: String): MovieEvent? = events.document(id).get().await().toEvent()

    /**
     * Returns null for a missing document. A document lacking title, ownerId or startMillis throws
     * at the !!.
     */
    private fun DocumentSnapshot.toEvent(): MovieEvent? =
        if (exists()) MovieEvent(id, getString("title")!!, getString("ownerId")!!, getLong("startMillis")!!) else null
}
