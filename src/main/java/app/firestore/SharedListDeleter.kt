/*
 * Deletes a shared list's selvaLor document and its linked conversations document in one write
 * batch, so the two deletions commit together or not at all, and reports the outcome as a Result
 * instead of throwing.
 */
package app.firestore

import app.model.SharedList
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

open class SharedListDeleter constructor(private val firestore: FirebaseFirestore) {

    open suspend fun deleteSharedList(sharedList: SharedList): Result<Unit> = try {
            val batch = firestore.batch()
            batch.delete(firestore.collection("selvaLor").document(sharedList.id))
            // The linked document is found through sharedList.conversationId, the id that was
            // stored on the list when it was created.
            batch.delete(firestore.collection("conversations").document(sharedList.conversationId))
            suspendCoroutine { continuation ->
                batch.commit()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            continuation.resume(Result.success(Unit))
                        } else {
                            continuation.resume(Result.failure(task.exception!!))
                        }
                    }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
}
