/*
 * Mirrors the Trakt auth state from TraktAuthRepository into a LiveData that the listings fragment
 * observes. The repository's LiveData is observed forever from init and the observer is removed in
 * onCleared, so the subscription lasts exactly as long as the view model.
 */
package app.listings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.trakt.TraktAuthRepository

class ListingsStateViewModel(private val traktStoreRepository: TraktAuthRepository) : ViewModel() {
    private val mutableState = MutableLiveData<TraktAuthRepository.AuthState>()
    /**
     * Copies each auth state into mutableState; it is kept in a field so that onCleared can remove
     * the same instance.
     */
    private val observer = Observer<TraktAuthRepository.AuthState> { mutableState.value = it }

    val state: LiveData<TraktAuthRepository.AuthState>
        get() = mutableState

    init {
        traktStoreRepository.getAuthLiveData().observeForever(observer)
    }

    override fun onCleared() {
        traktStoreRepository.getAuthLiveData().removeObserver(observer)
        super.onCleared()
    }

    class ListingsStateViewModelFactory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds a ListingsStateViewModel from the locator's
            // remote repository.
            return ListingsStateViewModel(ServiceLocator.instance.remoteRepository) as T
        }
    }
}
