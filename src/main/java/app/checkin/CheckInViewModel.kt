/*
 * Runs check-in and country-fetch requests against the Trakt API in the view model's coroutine
 * scope, and each request needs a stored access token first. Outcomes are exposed as read-only
 * LiveData over private mutable fields. checkIn and fetchCountries both write the canCheckIn and
 * alreadyCheckedIn flags, so whichever finishes last decides their values. Results go through
 * SingleLiveEvent fields, while the two flags are plain MutableLiveData that keep their latest
 * value.
 */
package app.checkin

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.livedata.SingleLiveEvent
import app.model.Medium
import app.trakt.TraktAuthRepository
import kotlinx.coroutines.launch
import retrofit2.HttpException

class CheckInViewModel(
    traktStoreRepository: TraktAuthRepository,
    traktApiService: TraktApiService
) : ViewModel() {

    private val repository = traktStoreRepository
    private val apiService = traktApiService

    private val _checkInResult = SingleLiveEvent<CheckInResult>()

    val checkInResult: LiveData<CheckInResult>
        get() = _checkInResult

    private val _countriesResult = SingleLiveEvent<Result<Unit>>()

    val countriesResult: LiveData<Result<Unit>>
        get() = _countriesResult

    /**
     * Starts true so check-in is allowed before any request has run.
     */
    private val _canCheckIn: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { value = true }

    val canCheckIn: LiveData<Boolean>
        get() = _canCheckIn

    private val _alreadyCheckedIn: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { value = false }

    val alreadyCheckedIn: LiveData<Boolean>
        get() = _alreadyCheckedIn

    fun checkIn(
        item: Medium,
        slug: String?
    ) = viewModelScope.launch {
        // Without a token the observer gets NotIntegratedWithTrakt and both flags stay unchanged.
        val token = repository.getAccessToken()

        if (token == null) {
            _checkInResult.value = CheckInResult.NotIntegratedWithTrakt
            return@launch
        }

        // Cleared before the request so observers can block a second attempt while it runs; the
        // line after the result resets it.
        _canCheckIn.value = false

        _checkInResult.value =
            try {
                apiService.checkIn(item, slug, token)
                CheckInResult.Success
            } catch (e: Exception) {
                when {
                    // HTTP 409 maps to CheckInAlreadyInProgress; any other exception, including
                    // other HTTP codes, is wrapped in Error.
                    e is HttpException && e.code() == 409 -> CheckInResult.CheckInAlreadyInProgress
                    else -> CheckInResult.Error(e)
                }
            }

        // Both flags come from the outcome just set: a 409 gives canCheckIn false and
        // alreadyCheckedIn true, while Success or Error gives true and false.
        _canCheckIn.value = _checkInResult.value != CheckInResult.CheckInAlreadyInProgress
        _alreadyCheckedIn.value = _checkInResult.value == CheckInResult.CheckInAlreadyInProgress
    }

    fun fetchCountries() = viewModelScope.launch {
        // With no token it returns silently: no result is emitted and the flags keep their values.
        val accessToken = repository.getAccessToken() ?: return@launch

        val result = try {
            apiService.fetchCountries(accessToken)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }

        _countriesResult.value = result
        // Success sets canCheckIn true and alreadyCheckedIn false; a failure sets the reverse,
        // replacing whatever checkIn set earlier.
        _canCheckIn.value = result.isSuccess
        _alreadyCheckedIn.value = result.isFailure
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds the view model from the service locator's remote repository and the shared
            // Trakt service, casting to whatever class was requested.
            return CheckInViewModel(ServiceLocator.instance.remoteRepository, TraktClientHolder.instance.service) as T
        }
    }
}
