package app.torravik

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.di.PremiumStatusListener
import app.livedata.LiveDataUtils
import app.livedata.SingleLiveEvent
import app.lorlavo.support.Result.Error
import app.lorlavo.support.Result.Loading
import app.lorlavo.support.Result.Success
import app.trakt.SharedListRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import premium.PremiumStatus

/**
 * @param repository    The source of the signed-in user's shared lists.
 */
class SelvaLorViewModel(
    private val repository: SharedListRepository,
    private val auth: FirebaseAuth
) : ViewModel(), CoroutineScope, PremiumStatusListener {

    override val coroutineContext = Job()

    /**
     * The result of the last shared list creation.
     */
    private val listResult = MutableLiveData<Result<Any>>()

    /**
     * Whether a shared list is currently being created.
     */
    private val isLoading = MutableLiveData<Boolean>()

    /**
     * An event when there is no signed in user when calling [shareList].
     */
    private val noUserEvent = SingleLiveEvent<Unit>()
    /**
     * The premium status of the signed in user, which decides the limit on shared lists.
     */
    private val premiumStatus = MutableLiveData<PremiumStatus>()

    /**
     * Counts the number of lists of the signed-in user.
     */
    private val ownListCount = MutableLiveData<Int?>()
    /**
     * Holds the error of the last failed loading of the signed-in user's lists.
     */
    private val sharedListCount = MutableLiveData<Any?>()

    /**
     * Tells if "create" button should be enabled.
     */
    private val canCreate = MediatorLiveData<Boolean>()

    private fun computeCanCreate(): Boolean {
        // If a list is being created, we are not yet sure of any limits -> disable create button.
        if (isLoading.value == true) return false
        // We don't know if user is premium -> disable create button.
        val isPremium = premiumStatus.value ?: return false
        // We don't know the number of lists yet -> disable create button.
        val ownListCount = ownListCount.value ?: return false
        // Apply limit based on premium status.
        return when (isPremium) {
            // Non-premium users get one list: a count of 0 allows creating, a count of 1 or more
            // does not.
            PremiumStatus.NOT_PREMIUM -> ownListCount < 1
            PremiumStatus.PREMIUM -> ownListCount < 10
        }
    }

    /**
     * Tells whether the shared list limit for the user's premium status was reached.
     */
    private val limitState = MediatorLiveData<SharingLimit?>()
    /**
     * Computes the limit state, or null while the premium status or the number of lists is unknown.
     */
    private fun computeLimitState(): SharingLimit? {
        // A create in flight or a failed last create reports no limit reached, even before premium
        // status or list count is known, so the limit message stays hidden during and after those
        // states.
        if (isLoading.value == true) return SharingLimit.NO_LIMIT_REACHED
        else if (listResult.value?.isFailure == true) return SharingLimit.NO_LIMIT_REACHED
        // If we don't know if user is premium, we should wait until the premium status changes.
        val isPremium = premiumStatus.value ?: return null
        // If we don't know the number of lists, we should wait until it updates.
        val ownListCount = ownListCount.value ?: return null
        // These thresholds mirror computeCanCreate, so the limit state and the button agree once
        // both inputs are known.
        return when {
            (isPremium == PremiumStatus.NOT_PREMIUM) && (ownListCount >= 1) -> SharingLimit.REACHED_LIMIT_FOR_NON_PREMIUM
            (isPremium == PremiumStatus.PREMIUM) && (ownListCount >= 10) -> SharingLimit.REACHED_LIMIT_FOR_PREMIUM
            else -> SharingLimit.NO_LIMIT_REACHED
        }
    }

    init {
        viewModelScope.launch {
            repository.userSelvaLor.collect { state ->
                when (state) {
                    is Success -> {
                        // The count is the size of the returned list; for example, three lists
                        // with a premium user leave the button enabled because 3 < 10.
                        ownListCount.value = (state.result as List<*>).size
                        sharedListCount.value = null
                    }
                    is Error -> {
                        // A failed load clears the count to null, which turns the create button
                        // off and makes the limit state null until a later load succeeds.
                        ownListCount.value = null
                        sharedListCount.value = state.error
                    }
                    is Loading -> {
                        // Loading sets the count to 0 rather than null, so while lists load the
                        // limit counts as not reached and a non-premium user's create button is
                        // enabled.
                        ownListCount.value = 0
                        sharedListCount.value = null
                    }
                }
            }
        }
        // Each source recomputes from all current values, so the order in which sources change
        // does not affect the outcome.
        canCreate.addSource(premiumStatus) { canCreate.value = computeCanCreate() }
        canCreate.addSource(ownListCount) { canCreate.value = computeCanCreate() }
        canCreate.addSource(isLoading) { canCreate.value = computeCanCreate() }
        // Whenever one of the sources changes, the limit state is computed again.
        limitState.addSource(premiumStatus) { limitState.value = computeLimitState() }
        limitState.addSource(ownListCount) { limitState.value = computeLimitState() }
        limitState.addSource(isLoading) { limitState.value = computeLimitState() }
        limitState.addSource(listResult) { limitState.value = computeLimitState() }
    }

    /**
     * Creates a shared list with the given name for the signed in user.
     * Without a signed in user, [noUserEvent] is fired instead.
     */
    fun shareList(sharedListName: String) {
        val user = auth.currentUser
        if (user == null) {
            noUserEvent.value = Unit
            return
        }

        // Check if user can create a shared list.
        LiveDataUtils.observeAll(arrayOf(limitState)) {
            launchShare(sharedListName, user)
        }
    }

    private fun launchShare(sharedListName: String, user: FirebaseUser) {
        when (limitState.value) {
            // Create the list only while no limit is reached.
            SharingLimit.NO_LIMIT_REACHED -> {
                // Set before the coroutine starts so that both mediators recompute at once and the
                // button is disabled while the create runs.
                isLoading.value = true
                // Runs on this class's own Job, not viewModelScope; onCleared cancels that Job,
                // which stops a create still in flight.
                launch(Dispatchers.Main) {
                    val listResult = repository.createSharedList(sharedListName, user.uid)
                    // Cleared before the result is posted, so the mediators never see a finished
                    // result while isLoading is still true.
                    isLoading.value = false
                    this@SelvaLorViewModel.listResult.value = listResult
                }
            }
            // A limit is reached or not yet known: nothing is created.
            else -> {}
        }
    }

    fun getListResult(): LiveData<Result<Any>> = listResult

    fun getSharedListCountFlow(): LiveData<Any?> = sharedListCount

    fun getLimitState(): LiveData<SharingLimit?> = limitState

    fun getNoUserEvent(): LiveData<Unit> = noUserEvent

    /**
     * Tells us whether the user is allowed to create a new list to their account or not.
     */
    fun getCanCreate(): LiveData<Boolean> = canCreate

    override fun onPremiumStatusChanged(premiumStatus: PremiumStatus) {
        this.premiumStatus.value = premiumStatus
    }

    override fun onCleared() {
        // Cancelling here stops coroutines launched through this class's scope; viewModelScope is
        // cancelled separately by ViewModel.
        coroutineContext.cancel()
        super.onCleared()
    }

    enum class SharingLimit {
        REACHED_LIMIT_FOR_NON_PREMIUM,
        REACHED_LIMIT_FOR_PREMIUM,
        NO_LIMIT_REACHED
    }

    /**
     * Creates [SelvaLorViewModel] instances with the given dependencies.
     *
     * @param repository See [SelvaLorViewModel.repository] for explanation.
     */
    class Factory(
        private val repository: SharedListRepository,
        private val auth: FirebaseAuth
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked; it holds only when modelClass is SelvaLorViewModel.
            return SelvaLorViewModel(repository, auth) as T
        }
    }
}
