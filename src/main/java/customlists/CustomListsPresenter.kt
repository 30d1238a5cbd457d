/*
 * Drives a screen where the user marks which of their Trakt custom lists should hold a medium, and
 * then syncs the differences. Selecting a medium fetches the user's lists, or reuses the cached
 * ones. It then looks the medium up in each list and records the result in both status maps. The
 * view flips entries in newStatuses, and showListsFor adds or removes the medium for every list
 * whose two statuses differ. Results reach the view and the change listener as small visitor
 * events, which are queued while either one is absent and replayed in order when it returns. Sync
 * outcomes are counted in shared counters and reported once every request has answered.
 */
package customlists

import app.model.CustomList
import app.model.Medium
import app.support.OperationCallback
import app.trakt.auth.TraktStore
import app.trakt.TraktSyncRepository
import customlists.view.CustomListsChangedListener
import customlists.view.CustomListsView
import java.util.Collections
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import oauth.OAuthToken

class CustomListsPresenter(
    private val customListsRepository: TraktSyncRepository,
    private val traktStore: TraktStore
) : BasePresenter<CustomListsView>() {

    /**
     * Receives per-list add and remove notifications; while it is null, those notifications wait
     * in pendingKeyEvents.
     */
    private var listener: CustomListsChangedListener? = null
    /**
     * Set only after every per-list lookup has succeeded, so an empty or failed fetch is tried
     * again on the next selection.
     */
    private var cachedLists: List<CustomList>? = null

    /**
     * Coroutines run on the main dispatcher, and onDestroy cancels all of them together.
     */
    private val scope = MainScope() + SupervisorJob()
    /**
     * Events raised while no view is attached; attachView replays them in arrival order.
     */
    private val pendingViewEvents = ArrayList<ViewEvent>()
    /**
     * Listener events raised while no listener is registered; registerListener replays them in
     * arrival order.
     */
    private val pendingKeyEvents = ArrayList<ListenerEvent>()

    /** Whether each list holds the medium on Trakt, and whether the user wants it there. */
    private val oldStatuses = HashMap<CustomList, Boolean>()
    /**
     * Equals oldStatuses right after each lookup; selectList and deselectList then record the
     * user's choices here.
     */
    private val newStatuses = HashMap<CustomList, Boolean>()

    /** How many lists the medium is to go into, and out of. */
    private val sync: Pair<Int?, Int?>
        get() = Pair(newStatuses.count { (list, wanted) -> wanted && oldStatuses[list] == false },
            newStatuses.count { (list, wanted) -> !wanted && oldStatuses[list] == true })

    /**
     * Returns false both for lists marked unwanted and for lists that have not been looked up yet.
     */
    fun isSelected(list: CustomList) = newStatuses[list] == true

    fun selectList(list: CustomList) {
        newStatuses[list] = true
    }

    fun deselectList(list: CustomList) {
        newStatuses[list] = false
    }

    /** Hands each list whose wanted status differs from Trakt's to add or remove. */
    private fun pickCustomList(add: (CustomList) -> Unit, remove: (CustomList) -> Unit) {
        // A list missing from oldStatuses also counts as different here, because null never equals
        // a Boolean; e.g. old true and new false means the list is handed to remove.
        newStatuses.filter { (list, wanted) -> wanted != oldStatuses[list] }.forEach { (list, wanted) -> if (wanted) add(list) else remove(list) }
    }

    /**
     * Only drops the view; events raised after this are queued until the next attachView.
     */
    override fun detachView() {
        view = null
    }

    override fun attachView(view: CustomListsView) {
        // The view is set before the replay because every viewVisitor method dereferences it.
        this.view = view
        for (event in pendingViewEvents) {
            event.accept(viewVisitor)
        }
        // Cleared after the loop so that each queued event is shown only once.
        pendingViewEvents.clear()
    }

    fun registerListener(customListsChangedListener: CustomListsChangedListener) {
        // Set before the replay because listenerVisitor dereferences the listener.
        listener = customListsChangedListener
        for (event in pendingKeyEvents) {
            event.accept(listenerVisitor)
        }
        pendingKeyEvents.clear()
    }

    fun unregisterListener() {
        listener = null
    }

    override fun onDestroy() {
        // Cancels every list fetch and item lookup that is still running in scope.
        scope.cancel()
    }

    override fun onMediumSelected(medium: Medium) {
        // Both a slug and a token are required; if either is missing, the view gets NoSourceEvent
        // instead.
        val username = traktStore.getSlug()
        val traktToken = traktStore.getTokenInfo()

        if (username != null && traktToken != null) {
            // Loading is dispatched before any fetch starts, so it always reaches the view before
            // any result or error.
            dispatchEvent(ViewEvent.LoadingEvent())
            val lists = cachedLists
            // A cached result skips fetching the lists, but the medium is still looked up in each
            // list so the statuses match the selected medium.
            if (lists != null) {
                updateListStatuses(medium, lists, username)
            } else {
                scope.launch {
                    try {
                        // getOrThrow turns a failed result into an exception, which the catch
                        // below reports.
                        val data = customListsRepository.fetchUserLists(username, traktToken).getOrThrow()
                        if (data.isNotEmpty()) {
                            updateListStatuses(medium, data, username)
                        } else {
                            // Nothing is cached in this case, so the next selection fetches the
                            // lists again.
                            dispatchEvent(ViewEvent.EmptyListsEvent())
                        }
                    } catch (ex: Exception) {
                        dispatchEvent(ViewEvent.ErrorEvent(ex))
                    }
                }
            }
            return
        }

        dispatchEvent(ViewEvent.NoSourceEvent())
    }

    // Looks up the medium in every list; the lists are cached and shown once all lookups succeeded,
    // only the first failure is reported.
    private fun updateListStatuses(medium: Medium, lists: List<CustomList>, username: String) {
        // Counts the lookups that still have to succeed, so it reaches zero only if all of them
        // succeed. E.g. with 3 lists and the second one failing, it stops at 1, and nothing is
        // cached or shown beyond the error.
        var remaining = lists.size
        var firstError: Exception? = null
        // Coroutines in the main scope run on the main thread, so remaining and firstError are
        // updated one at a time.
        for (list in lists) {
            scope.launch {
                try {
                    val items = customListsRepository.fetchListItemsPage(username, list.id).getOrThrow()
                    // Membership is decided by comparing trakt id values.
                    val contains = items.any { it.traktId.id == medium.traktId.id }
                    // Both maps get the same value, so right after a lookup no change is pending
                    // for this list.
                    oldStatuses[list] = contains
                    newStatuses[list] = contains
                    if (--remaining == 0) {
                        cachedLists = lists
                        dispatchEvent(ViewEvent.ListsLoadedEvent(lists))
                    }
                } catch (ex: Exception) {
                    // Later failures are dropped, so the view receives only one error per lookup
                    // round.
                    if (firstError == null) {
                        firstError = ex
                        dispatchEvent(ViewEvent.ErrorEvent(ex))
                    }
                }
            }
        }
    }

    private fun dispatchEvent(viewEvent: ViewEvent) {
        // Delivered at once while a view is attached; otherwise it is queued for attachView.
        if (view != null) {
            viewEvent.accept(viewVisitor)
        } else {
            pendingViewEvents.add(viewEvent)
        }
    }

    private fun dispatchListenerEvent(eventVisitor: ListenerEvent) {
        // Follows the same deliver-or-queue rule as dispatchEvent, but for the listener.
        if (listener != null) {
            eventVisitor.accept(listenerVisitor)
        } else {
            pendingKeyEvents.add(eventVisitor)
        }
    }

    /**
     * Maps each event type to one view call; view!! holds because events only reach this visitor
     * while a view is attached.
     */
    private val viewVisitor: ViewEvent.EventVisitor = object : ViewEvent.EventVisitor {
        override fun onLoggedIn(loggedInEvent: ViewEvent.LoggedInEvent) {
            view!!.showLoggedIn()
        }

        override fun onItemRangeChanged(itemRangeChanged: ViewEvent.ItemRangeChanged) {
            view!!.notifyItemRangeChanged(itemRangeChanged.start, itemRangeChanged.end)
        }

        override fun onItemRangeInserted(itemRangeInserted: ViewEvent.ItemRangeInserted) {
            view!!.notifyItemRangeInserted(itemRangeInserted.start, itemRangeInserted.end)
        }

        override fun onLoading(loadingEvent: ViewEvent.LoadingEvent) {
            view!!.showLoading()
        }

        override fun onError(errorEvent: ViewEvent.ErrorEvent) {
            view!!.showError(errorEvent.error)
        }

        override fun onLoggedOut(loggedOutEvent: ViewEvent.LoggedOutEvent) {
            view!!.showLoggedOut()
        }

        override fun onEmptyLists(emptyListsEvent: ViewEvent.EmptyListsEvent) {
            view!!.showEmptyLists()
        }

        override fun onListsLoaded(listsFetchedEvent: ViewEvent.ListsLoadedEvent) {
            view!!.showLists(listsFetchedEvent.customLists)
        }

        override fun onNoSource(noSourceEvent: ViewEvent.NoSourceEvent) {
            view!!.showNoSource()
        }
    }

    /**
     * Maps each listener event to one listener call; listener!! holds for the same reason as in
     * viewVisitor.
     */
    private val listenerVisitor: ListenerEvent.ListenerVisitor = object : ListenerEvent.ListenerVisitor {
        override fun onListAdded(listAdded: ListenerEvent.ListAdded) {
            listener!!.onListAdded(listAdded.listId, listAdded.medium)
        }

        override fun onListRemoved(listRemoved: ListenerEvent.ListRemoved) {
            listener!!.onListRemoved(listRemoved.listId, listRemoved.mediumId)
        }
    }

    fun showListsFor(medium: Medium) {
        // addCount is the number of lists to add the medium to, and removeCount is the number to
        // remove it from.
        val syncResult = sync
        val addCount = syncResult.first
        val removeCount = syncResult.second
        // The counts are never null, so this only checks whether anything changed. E.g. checking
        // list A (old false, new true) and unchecking B (old true, new false) gives 1 and 1.
        if (addCount == null || addCount != 0 || removeCount == null || removeCount != 0) {
            val traktToken = traktStore.getTokenInfo()
            val username = traktStore.getSlug()
            if (traktToken != null && username != null) {
                // One add callback and one remove callback serve all requests and share the same
                // two counters.
                val syncCallbacks = createCallbacks(addCount!!, removeCount!!)
                pickCustomList(
                    { customList -> addToList(this, traktToken, username, medium, syncCallbacks.first, customList) },
                    { customList -> removeFromList(this, traktToken, username, medium, syncCallbacks.second, customList) }
                )
                return
            }
            // Without credentials nothing is sent, and the view gets ItemRangeChanged(0, 0), just
            // as when nothing changed.
            dispatchEvent(ViewEvent.ItemRangeChanged(0, 0))
            return
        }
        dispatchEvent(ViewEvent.ItemRangeChanged(0, 0))
    }

    fun checkSignIn() {
        // Only the token decides the outcome; the slug is not checked here.
        if (traktStore.getTokenInfo() != null) {
            dispatchEvent(ViewEvent.LoggedInEvent())
        } else {
            dispatchEvent(ViewEvent.LoggedOutEvent())
        }
    }

    // Counts succeeded and failed operations; the result is reported once every operation has finished.
    private fun createCallbacks(addCount: Int, removeCount: Int): Pair<OperationCallback, OperationCallback> {
        // Success counter, incremented through onSuccess of both callbacks.
        val synced1 = Ref.IntRef()
        // Failure counter, incremented through onError of both callbacks.
        val synced2 = Ref.IntRef()
        val callback1 = SyncCallbackA(synced1, this, addCount, removeCount, synced2)
        val callback2 = SyncCallbackB(synced1, this, addCount, removeCount, synced2)
        return Pair(callback1, callback2)
    }

    /**
     * Passed, wrapped in AddToListCallback, to every add request; each answer bumps one of the
     * shared counters.
     */
    private class SyncCallbackA(
        private val synced1: Ref.IntRef,
        private val presenter: CustomListsPresenter,
        private val addCount: Int,
        private val removeCount: Int,
        private val synced2: Ref.IntRef
    ) : OperationCallback {
        override fun onError(exception: Exception) {
            // Passes the failure counter first, so stepForward increments failures.
            stepForward(synced2, presenter, addCount, removeCount, synced1)
        }

        override fun onSuccess() {
            // Passes the success counter first, so stepBackward increments successes.
            stepBackward(synced1, presenter, addCount, removeCount, synced2)
        }
    }

    /**
     * Behaves the same as SyncCallbackA; this one is passed to every removal request.
     */
    private class SyncCallbackB(
        private val synced1: Ref.IntRef,
        private val presenter: CustomListsPresenter,
        private val addCount: Int,
        private val removeCount: Int,
        private val synced2: Ref.IntRef
    ) : OperationCallback {
        override fun onError(exception: Exception) {
            stepForward(synced2, presenter, addCount, removeCount, synced1)
        }

        override fun onSuccess() {
            stepBackward(synced1, presenter, addCount, removeCount, synced2)
        }
    }

    /**
     * Events carry their data so that they can wait in pendingViewEvents and be shown later;
     * accept calls the single matching EventVisitor method.
     */
    private interface ViewEvent {
        fun accept(visitor: EventVisitor)

        class ItemRangeChanged(val start: Int, val end: Int) : ViewEvent {
            override fun accept(visitor: EventVisitor) {
                visitor.onItemRangeChanged(this)
            }
        }

        class ErrorEvent(val error: Exception) : ViewEvent {
            override fun accept(visitor: EventVisitor) {
                visitor.onError(this)
            }
        }

        class ItemRangeInserted(val start: Int, val end: Int) : ViewEvent {
            override fun accept(visitor: EventVisitor) {
                visitor.onItemRangeInserted(this)
            }
        }

        class LoadingEvent : ViewEvent {
            override fun accept(visitor: EventVisitor) {
                visitor.onLoading(this)
            }
        }

        class LoggedInEvent : ViewEvent {
            override fun accept(visitor: EventVisitor) {
                visitor.onLoggedIn(this)
            }
        }

        class LoggedOutEvent : ViewEvent {
            override fun accept(visitor: EventVisitor) {
                visitor.onLoggedOut(this)
            }
        }

        class ListsLoadedEvent(val customLists: List<CustomList>) : ViewEvent {
            override fun accept(visitor: EventVisitor) {
                visitor.onListsLoaded(this)
            }
        }

        class EmptyListsEvent : ViewEvent {
            override fun accept(visitor: EventVisitor) {
                visitor.onEmptyLists(this)
            }
        }

        class NoSourceEvent : ViewEvent {
            override fun accept(visitor: EventVisitor) {
                visitor.onNoSource(this)
            }
        }

        interface EventVisitor {
            fun onLoggedIn(loggedInEvent: LoggedInEvent)
            fun onItemRangeChanged(itemRangeChanged: ItemRangeChanged)
            fun onItemRangeInserted(itemRangeInserted: ItemRangeInserted)
            fun onLoading(loadingEvent: LoadingEvent)
            fun onError(errorEvent: ErrorEvent)
            fun onLoggedOut(loggedOutEvent: LoggedOutEvent)
            fun onEmptyLists(emptyListsEvent: EmptyListsEvent)
            fun onListsLoaded(listsFetchedEvent: ListsLoadedEvent)
            fun onNoSource(noSourceEvent: NoSourceEvent)
        }
    }

    /**
     * Same pattern for listener notifications: ListAdded carries the whole medium, while
     * ListRemoved carries only its trakt id.
     */
    private interface ListenerEvent {
        fun accept(visitor: ListenerVisitor)

        class ListAdded(val listId: Int, val medium: Medium) : ListenerEvent {
            override fun accept(visitor: ListenerVisitor) {
                visitor.onListAdded(this)
            }
        }

        class ListRemoved(val listId: Int, val mediumId: Int) : ListenerEvent {
            override fun accept(visitor: ListenerVisitor) {
                visitor.onListRemoved(this)
            }
        }

        interface ListenerVisitor {
            fun onListAdded(listAdded: ListAdded)
            fun onListRemoved(listRemoved: ListRemoved)
        }
    }

    /**
     * Wraps the shared add callback for one list. Failures are only counted, while successes are
     * counted and then reported to the listener with the list id and the medium.
     */
    private class AddToListCallback(
        private val inner: OperationCallback,
        private val presenter: CustomListsPresenter,
        private val customList: CustomList,
        private val medium: Medium
    ) : OperationCallback {
        override fun onError(exception: Exception) {
            inner.onError(exception)
        }

        override fun onSuccess() {
            // The counter is updated before the listener hears of the change, so for the last
            // request the view event is dispatched first.
            inner.onSuccess()
            presenter.dispatchListenerEvent(ListenerEvent.ListAdded(customList.id, medium))
        }
    }

    /**
     * Removal counterpart of AddToListCallback; the listener receives the medium's trakt id
     * instead of the medium.
     */
    private class RemoveFromListCallback(
        private val inner: OperationCallback,
        private val presenter: CustomListsPresenter,
        private val customList: CustomList,
        private val medium: Medium
    ) : OperationCallback {
        override fun onError(exception: Exception) {
            inner.onError(exception)
        }

        override fun onSuccess() {
            inner.onSuccess()
            presenter.dispatchListenerEvent(
                ListenerEvent.ListRemoved(customList.id, medium.traktId.id)
            )
        }
    }

    companion object {
        /**
         * True once successes plus failures equal the total number of requests, meaning every
         * request has answered.
         */
        private fun sumsMatch(synced2: Ref.IntRef, synced1: Ref.IntRef, addCount: Int, removeCount: Int): Boolean {
            return synced2.element + synced1.element == addCount + removeCount
        }

        /**
         * The callbacks pass the failure counter as synced1 here, so this records one failure.
         */
        private fun stepForward(synced1: Ref.IntRef, presenter: CustomListsPresenter, addCount: Int, removeCount: Int, synced2: Ref.IntRef) {
            synced1.element++
            emitChange(presenter, addCount, removeCount, synced1, synced2)
        }

        /**
         * The callbacks pass the success counter as synced2 here, so this records one success.
         */
        private fun stepBackward(synced2: Ref.IntRef, presenter: CustomListsPresenter, addCount: Int, removeCount: Int, synced1: Ref.IntRef) {
            synced2.element++
            emitChange(presenter, addCount, removeCount, synced1, synced2)
        }

        /**
         * With the arguments emitChange passes, synced2 is the success counter, so this checks
         * that every request succeeded.
         */
        private fun isComplete(synced2: Ref.IntRef, addCount: Int, removeCount: Int): Boolean {
            return synced2.element == addCount + removeCount
        }

        /**
         * Dispatches nothing until all requests have answered. Then it sends
         * ItemRangeChanged(addCount, removeCount) if all succeeded, and otherwise
         * ItemRangeInserted(failures, total). E.g. 2 adds and 1 removal with one failure end in
         * ItemRangeInserted(1, 3).
         */
        private fun emitChange(presenter: CustomListsPresenter, addCount: Int, removeCount: Int, synced1: Ref.IntRef, synced2: Ref.IntRef) {
            if (sumsMatch(synced2, synced1, addCount, removeCount)) {
                if (isComplete(synced2, addCount, removeCount)) {
                    presenter.dispatchEvent(ViewEvent.ItemRangeChanged(addCount, removeCount))
                } else {
                    presenter.dispatchEvent(ViewEvent.ItemRangeInserted(synced1.element, addCount + removeCount))
                }
            }
        }

        /**
         * customList must be a CustomList, or the cast throws; the medium's trakt id is sent to
         * that list as a one-element list.
         */
        private fun addToList(presenter: CustomListsPresenter, traktToken: OAuthToken, username: String, medium: Medium, callback: OperationCallback, customList: Any) {
            val syncRepository = presenter.customListsRepository
            syncRepository.addItems(traktToken, username, (customList as CustomList).id, Collections.singletonList(medium.traktId.id), AddToListCallback(callback, presenter, customList, medium))
        }

        /**
         * Mirrors addToList but removes the medium's trakt id from the list.
         */
        private fun removeFromList(presenter: CustomListsPresenter, traktToken: OAuthToken, username: String, medium: Medium, callback: OperationCallback, customList: Any) {
            val syncRepository = presenter.customListsRepository
            syncRepository.removeItems(traktToken, username, (customList as CustomList).id, Collections.singletonList(medium.traktId.id), RemoveFromListCallback(callback, presenter, customList, medium))
        }
    }
}
