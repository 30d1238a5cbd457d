package app.trakt4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import kotlinx.coroutines.launch

/**
 * Loads once, from init, so a null token leaves the result unset and observers never receive a
 * value.
 */
class OpenPersonViewModel(private val traktApiService: TraktApiService, token: String?) : ViewModel() {

    private val result = MutableLiveData<Result<Any>>()

    init {
        if (token != null) {
            loadSession(token)
        }
    }

    fun getResult(): LiveData<Result<Any>> {
        return result
    }

    private fun loadSession(token: String) {
        viewModelScope.launch {
            // Any exception from p1 becomes a failure value instead of cancelling the scope, so
            // the screen always gets an outcome.
            result.value = try {
                Result.success(traktApiService.p1(token))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    class OpenPersonViewModelFactory(private val token: String?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked; it assumes the factory is only asked for this view model
            // class.
            return OpenPersonViewModel(TraktClientHolder.instance.getService(), token) as T
        }
    }

}
