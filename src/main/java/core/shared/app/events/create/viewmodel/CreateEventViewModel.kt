/*
 * Keeps the create-event form's date, time, progress and outcome, and decides from the user's
 * event count whether another event may be made. Premium status arrives through
 * onPremiumStatusChanged and sets the limit that updateLimit checks. createEvent recounts, writes
 * the event through EventsRepository, logs it to analytics and recounts again. It publishes a
 * CreationResult either way.
 */
package core.shared.app.events.create.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.di.PremiumStatusListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import core.shared.app.events.data.EventsRepository
import core.shared.app.events.data.model.MovieEvent
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.launch
import premium.PremiumStatus

/**
 * The event form: its date and time, and the creation of the signed-in user's event, within the
 * number of events that their premium status allows.
 */
class CreateEventViewModel(
    private val repository: EventsRepository,
    private val auth: FirebaseAuth,
    private val analytics: FirebaseAnalytics
) : ViewModel(), PremiumStatusListener {

    /**
     * CALCULATING lasts until the first count finishes.
     */
    enum class LimitState { CALCULATING, NO_LIMIT_REACHED, NON_PREMIUM_LIMIT_REACHED, PREMIUM_LIMIT_REACHED }

    /** A finished creation: the event made, or the error that stopped it. */
    class CreationResult(private val event: MovieEvent?, private val failure: Throwable?) {
        fun isSuccess() = event != null
        /**
         * Call unwrap only when isSuccess is true, and read error only when it is false; otherwise
         * the !! throws a NullPointerException.
         */
        fun unwrap(): MovieEvent = event!!
        val error: Throwable get() = failure!!
    }

    /**
     * The form starts at tomorrow, 20:00.
     */
    private val date = MutableLiveData(LocalDate.now().plusDays(1))
    val eventDate: LiveData<LocalDate> = date
    private val time = MutableLiveData(LocalTime.of(20, 0))
    val eventTime: LiveData<LocalTime> = time
    private val progress = MutableLiveData(false)
    val inProgress: LiveData<Boolean> = progress
    private val result = MutableLiveData<CreationResult?>()
    val eventCreationResult: LiveData<CreationResult?> = result
    private val login = MutableLiveData<Unit>()
    val loginRequired: LiveData<Unit> = login
    private val limit = MutableLiveData(LimitState.CALCULATING)
    val limitState: LiveData<LimitState> = limit

    /**
     * False until the first onPremiumStatusChanged call, so counts are checked against
     * NON_PREMIUM_LIMIT before then.
     */
    private var premium = false

    fun selectDate(value: LocalDate) {
        date.value = value
    }

    fun selectTime(value: LocalTime) {
        time.value = value
    }

    override fun onPremiumStatusChanged(premiumStatus: PremiumStatus) {
        // Any status other than PREMIUM counts as non-premium. Each change triggers a recount.
        premium = premiumStatus == PremiumStatus.PREMIUM
        viewModelScope.launch {
            try {
                updateLimit()
            } catch (e: Exception) {
                // The count is unavailable; the last known state stays.
            }
        }
    }

    /** Counts the signed-in user's events against the limit of their status. */
    private suspend fun updateLimit(): LimitState {
        val user = auth.currentUser
        // Without a signed-in user the count is 0, which always gives NO_LIMIT_REACHED.
        val count = if (user == null) 0 else repository.countEvents(user.uid)
        // With 2 events, a non-premium user gets NON_PREMIUM_LIMIT_REACHED but a premium user gets
        // NO_LIMIT_REACHED. A premium user reaches PREMIUM_LIMIT_REACHED at 30.
        val state = when {
            premium && count >= PREMIUM_LIMIT -> LimitState.PREMIUM_LIMIT_REACHED
            !premium && count >= NON_PREMIUM_LIMIT -> LimitState.NON_PREMIUM_LIMIT_REACHED
            else -> LimitState.NO_LIMIT_REACHED
        }
        limit.value = state
        return state
    }

    fun createEvent(title: String) {
        val user = auth.currentUser
        // When signed out, only loginRequired fires; progress and result stay as they were.
        if (user == null) {
            login.value = Unit
            return
        }
        progress.value = true
        viewModelScope.launch {
            result.value = try {
                // Recounts first, since the last count may be stale. A reached limit throws
                // IllegalStateException, which the catch turns into a failed CreationResult.
                check(updateLimit() == LimitState.NO_LIMIT_REACHED) { "The limit of events is reached" }
                // date and time start non-null and only ever take non-null values, so the !! hold.
                // The start is read in the device's time zone.
                val start = date.value!!.atTime(time.value!!).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                val event = repository.createEvent(user.uid, title, start)
                analytics.logEvent("event_created", null)
                // Recounts so that limitState includes the new event; a non-premium user's second
                // event switches it to NON_PREMIUM_LIMIT_REACHED.
                updateLimit()
                CreationResult(event, null)
            } catch (e: Exception) {
                CreationResult(null, e)
            }
            // Cleared after success and failure alike.
            progress.value = false
        }
    }

    class Factory(
        private val repository: EventsRepository,
        private val auth: FirebaseAuth,
        private val analytics: FirebaseAnalytics
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CreateEventViewModel(repository, auth, analytics) as T
    }

    companion object {
        const val NON_PREMIUM_LIMIT = 2
        const val PREMIUM_LIMIT = 30
    }
}
