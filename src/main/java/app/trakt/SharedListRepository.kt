/*
 * Streams the signed-in user's shared lists from Firestore, each paired with its live items, and
 * passes list changes on to separate task objects. Auth changes drive userSelvaLor, which switches
 * to a query of "selvaLor" documents whose members array holds the current uid. selvaLorState then
 * opens one items listener per list and combines them. watchSharedList does the same for one list
 * document. Each snapshot listener lives inside a callbackFlow and is removed when its collector
 * is cancelled.
 */
package app.trakt

import app.lorlavo.support.Result
import app.model.SharedList
import app.model.TitleDetails
import app.lorlavo.support.SharedListMapper
import app.firestore.ConversationCreator
import app.firestore.SharedListDeleter
import app.firestore.SharedListItemRemover
import app.firestore.SharedListItemWriter
import app.firestore.SharedListJoiner
import app.firestore.SharedListLeaver
import app.firestore.SharedListRenamer
import app.firestore.fields.FieldName
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.flow.shareIn

open class SharedListRepository(
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth,
    private val sharedListParser: SharedListMapper,
    private val createSharedListTask: ConversationCreator,
    private val renameSharedListTask: SharedListRenamer,
    private val deleteSharedListTask: SharedListDeleter,
    private val joinSharedListTask: SharedListJoiner,
    private val leaveSharedListTask: SharedListLeaver,
    private val addToSharedListTask: SharedListItemWriter,
    private val removeFromSharedListTask: SharedListItemRemover,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) {
    @OptIn(ExperimentalCoroutinesApi::class)
    val userSelvaLor = auth
        .let { auth ->
            callbackFlow<FirebaseAuth> {
                // The listener emits the FirebaseAuth object itself, and Firebase also calls it
                // once on registration, so collectors get the current sign-in state straight away.
                val listener = FirebaseAuth.AuthStateListener { trySend(it) }
                auth.addAuthStateListener(listener)
                awaitClose { auth.removeAuthStateListener(listener) }
            }
        }
        .flatMapLatest {
            val user = it.currentUser
            if (user != null) {
                // flatMapLatest cancels the previous user's query flow whenever auth changes,
                // which removes that user's Firestore listener before the new one starts.
                selvaLorFor(user.uid)
            } else {
                // A signed-out user gets Loading, not an empty list or an error, so anything
                // waiting on Success keeps waiting.
                flowOf(Result.Loading())
            }
        }

    /**
     * shareIn with WhileSubscribed and replay 1 lets collectors share one set of Firestore
     * listeners and hands the latest state to late subscribers; the listeners stop when the last
     * subscriber leaves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    open val selvaLorState = userSelvaLor
        .flatMapLatest {
            // For Success, each list becomes a flow of (list, items) pairs; combine emits only
            // once every items flow has emitted, then again on any later change.
            when (it) {
                is Result.Success -> combine(
                    it.result.map { list -> itemsOf(list.id).map { items -> Pair(list, items) } }
                ) { s ->
                    try {
                        // One failing items listener turns the whole state into an Error; for
                        // example, with two lists where the second's items query fails, the result
                        // is Result.Error, not a one-element list.
                        Result.Success(s.map { (list, items) -> Pair(list, items.getOrThrow()) })
                    } catch (e: Exception) {
                        Result.Error(e)
                    }
                }
                    // combine emits nothing when there are no lists
                    .onEmpty { emit(Result.Success(emptyList())) }
                is Result.Error -> flowOf(Result.Error(it.error))
                is Result.Loading -> flowOf(Result.Loading())
            }
        }.shareIn(scope, SharingStarted.WhileSubscribed(), 1)

    private fun sharedListFlow(sharedListId: String) = callbackFlow {
        val subscription = firestore
            .collection("selvaLor")
            .document(sharedListId)
            .addSnapshotListener { snapshot, exception ->
                if (snapshot != null) {
                    trySend(kotlin.Result.success(sharedListParser.parseSharedList(snapshot)))
                } else {
                    // When the snapshot is null, the listener's error is sent as a failure value
                    // and the flow stays open, so later snapshots can still arrive.
                    trySend(kotlin.Result.failure(exception!!))
                }
            }
        awaitClose { subscription.remove() }
    }

    /**
     * Items come back sorted by addedOn, oldest first, and each snapshot replaces the whole item
     * list.
     */
    private fun itemsOf(listId: String) = callbackFlow {
        val subscription = firestore
            .collection("selvaLor")
            .document(listId)
            .collection(FieldName.ITEMS.value)
            .orderBy("addedOn")
            .addSnapshotListener { value, error ->
                if (value != null) {
                    trySend(kotlin.Result.success(sharedListParser.parseListItems(value.documents)))
                } else {
                    trySend(kotlin.Result.failure(error!!))
                }
            }
        awaitClose { subscription.remove() }
    }

    private fun selvaLorFor(uid: String): Flow<Result<List<SharedList>>> {
        val subscription = callbackFlow {
            val subscription = firestore
                .collection("selvaLor")
                .whereArrayContains(FieldName.MEMBERS.toString(), uid)
                .addSnapshotListener { snapshot, exception ->
                    if (snapshot != null) {
                        // Lists are sorted by name ignoring case, so "apple", "Banana", "cherry"
                        // keep that order instead of putting "Banana" first.
                        trySend(
                            Result.Success(
                                snapshot
                                    .documents
                                    .asSequence()
                                    .mapNotNull { sharedListParser.parseSharedList(it) }
                                    .sortedWith { left, right ->
                                        String.CASE_INSENSITIVE_ORDER.compare(left.name, right.name)
                                    }
                                    .toList()
                            )
                        )
                    } else {
                        // Query errors are emitted as Result.Error values instead of closing the
                        // flow.
                        trySend(Result.Error(exception!!))
                    }
                }
            awaitClose {
                subscription.remove()
            }
        }
        return subscription
    }
    @OptIn(ExperimentalCoroutinesApi::class)
    fun watchSharedList(sharedListId: String) = sharedListFlow(sharedListId)
        .flatMapLatest {
            if (it.isSuccess) {
                val list = it.getOrThrow()
                // A new list snapshot restarts the items listener through flatMapLatest; combine
                // over a single flow means values[0] is always the one pair.
                combine(itemsOf(sharedListId).map { items -> Pair(list, items) }) { values ->
                    try {
                        kotlin.Result.success(Pair(values[0].first, values[0].second.getOrThrow()))
                    } catch (e: Exception) {
                        kotlin.Result.failure(e)
                    }
                }
            } else {
                // A failure of the list document is passed on as-is, and no items listener is
                // opened.
                flowOf(kotlin.Result.failure(it.exceptionOrNull()!!))
            }
        }

    open suspend fun addItem(movie: TitleDetails, sharedList: SharedList, listId: String) =
        addToSharedListTask.addMovieToSharedList(movie, sharedList, listId)

    open suspend fun removeItem(movie: TitleDetails, sharedList: SharedList, listId: String) =
        removeFromSharedListTask.removeItem(movie, sharedList, listId)

    open suspend fun createSharedList(name: String, ownerId: String) =
        createSharedListTask.createConversation(name, ownerId)

    suspend fun deleteSharedList(sharedList: SharedList) = deleteSharedListTask.deleteSharedList(sharedList)

    suspend fun joinSharedList(sharedList: SharedList, userId: String) =
        joinSharedListTask.joinList(sharedList, userId)

    suspend fun leaveSharedList(sharedList: SharedList, userId: String) =
        if (sharedList.members.firstOrNull()?.value == userId && sharedList.admins.firstOrNull()?.value == userId) {
            deleteSharedList(sharedList)
        } else {
            leaveSharedListTask.leaveList(sharedList, userId)
        }

    /**
     * renameList takes the user id first, unlike this method's own parameter order.
     */
    suspend fun renameSharedList(sharedList: SharedList, name: String, userId: String) =
        renameSharedListTask.renameList(userId, sharedList, name)

    companion object
}
