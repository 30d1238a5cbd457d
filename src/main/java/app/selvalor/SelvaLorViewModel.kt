/*
 * Tracks which shared lists contain one title, lets the user check or uncheck lists, and writes
 * the differences back through the repository. At init, collection of the repository state starts;
 * each emission resets the checked map from current membership and rebuilds the statuses. Checking
 * a list and premium changes also rebuild the statuses. A mediator recomputes the apply button
 * state whenever the statuses or the in-progress flag change. Applying walks the statuses, adds or
 * removes the title where checked state and membership differ, then publishes the counts.
 */
package app.selvalor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.di.PremiumStatusListener
import app.livedata.SingleLiveEvent
import app.lorlavo.support.Result
import app.model.SharedList
import app.model.TitleDetails
import premium.PremiumStatus
import app.trakt.SharedListRepository
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch
import movies.id.ItemRef
import remoteconfig.maxNonPremiumSharedListItems

class SelvaLorViewModel(
    private val movie: TitleDetails,
    private val selvaLorRepository: SharedListRepository,
    private val auth: FirebaseAuth,
    private val nonPremiumLimit: Int,
    private val premiumLimit: Int
) : ViewModel(), PremiumStatusListener {

    /**
     * represents a shared list and its status
     * @param sharedList the list
     * @param items the items in the list
     * @param isChecked whether the list is checked
     * @param applicability whether the list can add another item (not applicable if its item limit is reached)
     */
    data class Status(
        val sharedList: SharedList,
        private val items: Set<ItemRef>,
        val isChecked: Boolean,
        val applicability: Applicability
    ) {

        /**
         * Reflects the list's stored items, not the user's choice, so comparing it with isChecked
         * shows whether a change is pending.
         */
        fun containsItem(traktId: ItemRef) = items.contains(traktId)
    }

    private var isPremium = false
    private val listsState = MutableLiveData<Result<List<Pair<SharedList, List<SharedList.Item>>>>?>(null)
    /**
     * Keyed by SharedList equality; cleared on every repository emission, so choices not yet
     * applied are replaced by current membership when new data arrives.
     */
    private val checkedLists = HashMap<SharedList, Boolean>()
    private val mutableStatuses = MutableLiveData<List<Status>>(emptyList())
    private val applyInProgress = MutableLiveData<Boolean>()
    private val mutableApplyTrigger = MediatorLiveData<ApplyButtonState>()
    private val mutableApplyResult = SingleLiveEvent<ApplyChangesResult>()

    /**
     * The shared lists, without their items.
     */
    val applyButtonState: LiveData<Result<List<SharedList>>?> = listsState.map { it.unwrapSelvaLor() }

    /**
     * the checked or unchecked state of each of the lists
     */
    val statuses: LiveData<List<Status>>
        get() = mutableStatuses

    /**
     * a convenience trigger for updating the state of the apply button. Notifies when the apply progress or the statuses change.
     */
    val applyTrigger: LiveData<ApplyButtonState>
        get() = mutableApplyTrigger

    /**
     * the result of the apply call, whether successful or not
     */
    val applyResult: LiveData<ApplyChangesResult>
        get() = mutableApplyResult

    init {
        startCollectingSelvaLor()
        // mutableStatuses starts as an empty list, so the non-null read in computeApplyState has a
        // value before the first emission.
        val publishApplyState = { mutableApplyTrigger.value = computeApplyState() }
        mutableApplyTrigger.addSource(applyInProgress) { publishApplyState() }
        mutableApplyTrigger.addSource(mutableStatuses) { publishApplyState() }
    }

    private fun startCollectingSelvaLor() = viewModelScope.launch {
        // Each emission first clears the checked map; for a non-success result it stays empty and
        // buildStatuses yields an empty list.
        selvaLorRepository.selvaLorState.collect { result ->
            checkedLists.clear()
            listsState.value = result
            if (result is Result.Success) {
                result.result.forEach { item ->
                    checkedLists[item.first] = item.second.any { it.movieId == movie.traktId }
                }
            }
            mutableStatuses.value = buildStatuses()
        }
    }

    /**
     * Success is rebuilt holding only the lists; any other result keeps its instance and is cast
     * to the new type parameter, which erasure leaves unchecked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Result<List<Pair<SharedList, List<SharedList.Item>>>>?.unwrapSelvaLor(): Result<List<SharedList>>? =
        this?.let {
            if (it is Result.Success) {
                Result.Success(it.result.map { pair -> pair.first })
            } else {
                it as Result<List<SharedList>>
            }
        }

    /**
     * Priority is: apply in progress, then the first limit-reached status in list order, then
     * whether any change exists. With no statuses the loop does nothing and the result is
     * DISABLED_NO_CHANGES.
     */
    private fun computeApplyState(): ApplyButtonState {
        if (applyInProgress.value == true) {
            return ApplyButtonState.DISABLED_APPLY_IN_PROGRESS
        }
        var hasChanges = false
        for (status in mutableStatuses.value!!) {
            if (status.applicability == Applicability.NON_PREMIUM_LIMIT_REACHED) {
                return ApplyButtonState.DISABLED_NON_PREMIUM_LIMIT_REACHED
            }
            if (status.applicability == Applicability.PREMIUM_LIMIT_REACHED) {
                return ApplyButtonState.DISABLED_PREMIUM_LIMIT_REACHED
            }
            // A status counts as a change when checked without holding the title, or unchecked
            // while holding it.
            hasChanges = hasChanges or ((status.isChecked && !status.containsItem(movie.traktId)) || (!status.isChecked && status.containsItem(movie.traktId)))
        }
        return if (hasChanges) ApplyButtonState.ENABLED else ApplyButtonState.DISABLED_NO_CHANGES
    }

    /**
     * Builds the status of each loaded list from its items and whether it is checked.
     */
    private fun buildStatuses(): List<Status> {
        // Null, loading or failed state gives no statuses.
        val lists = listsState.value as? Result.Success<List<Pair<SharedList, List<SharedList.Item>>>> ?: return emptyList()
        return lists.result.map { entry ->
            val isChecked = checkedLists[entry.first] == true
            if (!isChecked) {
                Status(entry.first, entry.second.map { it.movieId }.toSet(), isChecked, Applicability.APPLICABLE)
            } else {
                val oldItems = entry.second.map { it.movieId }.toSet()
                // Adding the title to a set leaves it unchanged when the title is already there,
                // so such a list is never limited. Example with nonPremiumLimit 10: nine other
                // items give size 10, which is applicable; ten give size 11, which reaches the
                // limit.
                val newItems = (oldItems + movie.traktId).toSet()
                val applicability = if (isPremium) {
                    if (newItems == oldItems || newItems.size <= premiumLimit) Applicability.APPLICABLE else Applicability.PREMIUM_LIMIT_REACHED
                } else {
                    if (newItems == oldItems || newItems.size <= nonPremiumLimit) Applicability.APPLICABLE else Applicability.NON_PREMIUM_LIMIT_REACHED
                }
                Status(entry.first, entry.second.map { it.movieId }.toSet(), isChecked, applicability)
            }
        }
    }

    /**
     * Set whether the list is checked.
     * @param sharedList the list
     * @param setter true to make it checked, false to make it not checked
     */
    fun setListChecked(sharedList: SharedList, setter: Boolean) {
        // Rebuilding the statuses also makes the mediator recompute the button state.
        checkedLists[sharedList] = setter
        mutableStatuses.value = buildStatuses()
    }

    /**
     * applies the changes
     */
    fun applyChanges() {
        // Without a signed-in user nothing is applied and no result is published.
        val user = auth.currentUser ?: return
        applyInProgress.value = true
        viewModelScope.launch {
            var numSuccessful = 0
            var numFailed = 0
            val listsThatReachedLimit = arrayListOf<String>()
            (mutableStatuses.value ?: emptyList()).forEach { status ->
                val sharedList = status.sharedList
                val newState = status.isChecked
                val applicability = status.applicability
                val oldStateInList = status.containsItem(movie.traktId)
                // Lists whose checked state matches stored membership are skipped and counted
                // nowhere.
                if (oldStateInList != newState) {
                    // there is a change
                    val res = if (newState) {
                        // An addition over the limit makes no repository call; it counts as failed
                        // and the list name is reported.
                        if (applicability != Applicability.APPLICABLE) {
                            listsThatReachedLimit.add(sharedList.name)
                            kotlin.Result.failure(RuntimeException())
                        } else {
                            selvaLorRepository.addItem(movie, sharedList, user.uid)
                        }
                    } else {
                        selvaLorRepository.removeItem(movie, sharedList, user.uid)
                    }
                    if (res.isSuccess) {
                        numSuccessful += 1
                    } else {
                        numFailed += 1
                    }
                }
            }
            // Cleared only after every list has been processed, which re-enables the button
            // through the mediator.
            applyInProgress.value = false
            mutableApplyResult.value = ApplyChangesResult(numSuccessful, numFailed, listsThatReachedLimit)
        }
    }

    override fun onPremiumStatusChanged(premiumStatus: PremiumStatus) {
        // Any status other than PREMIUM uses the non-premium limit; statuses are rebuilt so
        // applicability follows the new limit.
        isPremium = premiumStatus == PremiumStatus.PREMIUM
        mutableStatuses.value = buildStatuses()
    }

    class SelvaLorViewModelFactory(
        private val movie: TitleDetails,
        private val selvaLorRepository: SharedListRepository,
        private val auth: FirebaseAuth
    ) : ViewModelProvider.Factory {

        /**
         * The non-premium limit comes from remote config; the premium limit is fixed at 1000.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>) =
            SelvaLorViewModel(movie, selvaLorRepository, auth, maxNonPremiumSharedListItems, 1000) as T
    }

    enum class ApplyButtonState {
        ENABLED, DISABLED_NO_CHANGES, DISABLED_APPLY_IN_PROGRESS, DISABLED_PREMIUM_LIMIT_REACHED, DISABLED_NON_PREMIUM_LIMIT_REACHED
    }

    /**
     * applicability to add an item to the list
     */
    enum class Applicability {
        /**
         * Unchecked lists are always APPLICABLE, since only an addition can exceed a limit.
         */
        APPLICABLE, PREMIUM_LIMIT_REACHED, NON_PREMIUM_LIMIT_REACHED
    }
}
