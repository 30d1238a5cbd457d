/*
 * Fetches one person from the Trakt API using the token passed at construction, and exposes the
 * outcome as a Result. With a null token, no request is made and getResult never receives a value.
 */
package app.trakt4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.model.Person
import kotlinx.coroutines.launch

class OpenPersonViewModel(private val traktApiService: TraktApiService, token: String?) : ViewModel() {

    private val result = MutableLiveData<Result<Person?>>()

    init {
        if (token != null) {
            loadSession(token)
        }
    }

    fun getResult(): LiveData<Result<Person?>> {
        return result
    }

    private fun loadSession(token: String) {
        viewModelScope.launch {
            // Any exception from the fetch becomes a failure value instead of cancelling the scope, so
            // the screen always gets an outcome.
            result.value = try {
                // A success can still hold null if fetchPerson returns no person.
                Result.success(traktApiService.fetchPerson(token))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    class Factory(private val token: String?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The service comes from the shared TraktClientHolder, so only the token differs per
            // instance. modelClass is not checked before the cast.
            return OpenPersonViewModel(TraktClientHolder.instance.service, token) as T
        }
    }

}
