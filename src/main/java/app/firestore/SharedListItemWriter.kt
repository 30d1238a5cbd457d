/*
 * Adds a movie to a shared list by committing one write batch with two new documents: an item
 * under the list's items subcollection and a message in conversationMessages announcing the
 * addition. Both documents get generated ids and server timestamps. A failed commit is sent to the
 * crash reporter and returned as Result.failure. The two builder methods are visible for tests,
 * which can check the exact field maps.
 */
package app.firestore

import app.firestore.fields.FieldName

import androidx.annotation.VisibleForTesting
import app.conversation.ConversationField
import app.conversation.MessageType
import app.model.SharedList
import app.model.TitleDetails
import app.lorlavo.support.CrashReporter
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

open class SharedListItemWriter constructor(
    private val firestore: FirebaseFirestore,
    private val crashReporter: CrashReporter,
) {

    /**
     * There is no try/catch here, so an exception thrown while the batch is being built reaches
     * the caller instead of becoming a Result.
     */
    open suspend fun addMovieToSharedList(movie: TitleDetails, sharedList: SharedList, userId: String): Result<Unit> {
        val batch = firestore.batch()
        // document() with no argument picks a new random id, so each call adds a new message and
        // never overwrites an existing one.
        batch.set(
            firestore.collection("conversationMessages").document(),
            buildSharedListMessage(movie, sharedList, userId)
        )
        batch.set(
            firestore.collection("selvaLor").document(sharedList.id)
                .collection(FieldName.ITEMS.value).document(),
            buildMovieItem(movie, userId)
        )
        return suspendCoroutine { continuation ->
            batch.commit()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        continuation.resume(Result.success(Unit))
                    } else {
                        val error = task.exception!!
                        crashReporter.report(error)
                        continuation.resume(Result.failure(error))
                    }
                }
        }
    }

    @VisibleForTesting
    fun buildMovieItem(movie: TitleDetails, userId: String): Map<String, Any> = hashMapOf(
        "itemType" to "movie",
        "traktId" to movie.traktId.id,
        "addedBy" to userId,
        "addedOn" to FieldValue.serverTimestamp()
    )

    /**
     * The message is tied to the list's conversation through conversationId, and its item type is
     * the same literal movie that buildMovieItem writes.
     */
    @VisibleForTesting
    fun buildSharedListMessage(movie: TitleDetails, sharedList: SharedList, userId: String): Map<String, Any> = hashMapOf(
        ConversationField.TYPE.value to MessageType.SHARED_LIST_ITEM_ADDED.value,
        ConversationField.SENDER.value to userId,
        ConversationField.CREATED_ON.value to FieldValue.serverTimestamp(),
        ConversationField.CONVERSATION_ID.value to sharedList.conversationId,
        ConversationField.SharedListItemField.SHARED_LIST_ID.value to sharedList.id,
        ConversationField.SharedListItemField.SHARED_LIST_NAME.value to sharedList.name,
        ConversationField.SharedListItemField.ITEM_TYPE.value to "movie",
        ConversationField.SharedListItemField.TRAKT_ID.value to movie.traktId.id,
        ConversationField.SharedListItemField.ITEM_TITLE.value to movie.title
    )
}
