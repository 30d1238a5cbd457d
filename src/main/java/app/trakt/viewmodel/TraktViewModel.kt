/*
 * Turns a Trakt authorization code into a stored session: importByCode exchanges the code for an
 * OAuthToken, stores it, then fetches the authenticated TraktUser and saves its slug. Success is
 * signalled through saved, and any exception goes to error after the stored session is cleared
 * with logout. Factory connects the view model to the shared TraktClientHolder service.
 */
package app.trakt.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.trakt.TraktAuthRepository
import kotlinx.coroutines.launch
import app.model.TraktUser
import oauth.OAuthToken

class TraktViewModel(
    private val storeRepository: TraktAuthRepository,
    private val apiService: TraktApiService
) : ViewModel() {

    private val _error = MutableLiveData<Exception>()
    val error: LiveData<Exception>
        get() = _error
    private val _saved = MutableLiveData<Unit>()
    val saved: LiveData<Unit>
        get() = _saved

    fun importByCode(code: String) = viewModelScope.launch {
        try {
            // The cast throws ClassCastException if fetchSession returns another type, and the
            // catch below handles that like any other failure.
            val token = apiService.fetchSession(code) as OAuthToken
            storeRepository.setAccessToken(token)
            saveItem(token)
        } catch (e: Exception) {
            storeRepository.logout()
            _error.value = e
        }
    }

    private suspend fun saveItem(token: OAuthToken) {
        (apiService.fetchAuthenticated(token) as TraktUser).also { response ->
            storeRepository.saveSlugSuspend(response.slug).getOrThrow()
            _saved.value = Unit
        }
    }

    class Factory(private val traktStoreRepository: TraktAuthRepository) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            TraktViewModel(traktStoreRepository, TraktClientHolder.service) as T
    }
}
