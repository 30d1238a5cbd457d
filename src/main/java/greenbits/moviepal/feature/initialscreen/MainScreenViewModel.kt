/*
 * Turns Trakt auth state changes into the drawer's user state. Each auth change calls refresh(),
 * which cancels any running fetch. It then either publishes an empty success or clears the value
 * and fetches the user for the integrated slug. The auth LiveData is observed forever from init
 * and released in onCleared.
 */
package greenbits.moviepal.feature.initialscreen

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.TraktUser
import app.trakt.TraktAuthRepository
import app.trakt.UserService
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The Trakt user shown in the drawer: null while it loads, a success holding null when Trakt is
 * not integrated, the user once fetched, or the failure of that fetch.
 */
class MainScreenViewModel(
    private val remoteRepository: TraktAuthRepository,
    private val eventDispatcher: UserService
) : ViewModel() {

    /**
     * Only the view model writes here; observers see only the read-only userLiveData.
     */
    private val _userLiveData = MutableLiveData<Result<TraktUser?>?>()
    val userLiveData: LiveData<Result<TraktUser?>?> = _userLiveData

    /**
     * The observer is kept in a field so onCleared can remove this exact instance.
     */
    private val authObserver = Observer<TraktAuthRepository.AuthState> { refresh() }

    /** The user load of the last auth state; a later state ends it, so that its late answer is dropped. */
    private var userLoad: Job? = null

    init {
        // If the auth LiveData already holds a state, observeForever delivers it at once, so
        // refresh() runs during construction.
        remoteRepository.getAuthLiveData().observeForever(authObserver)
    }

    fun refresh() {
        // The previous fetch is cancelled first, so an answer meant for an older auth state cannot
        // overwrite the state set below.
        userLoad?.cancel()
        val state = remoteRepository.getAuthLiveData().value
        val slug = (state as? TraktAuthRepository.AuthState.Integrated)?.slug
        // A non-integrated state and an integrated state with a null slug are both treated as not
        // integrated and end with success(null).
        if (state !is TraktAuthRepository.AuthState.Integrated || slug == null) {
            _userLiveData.value = Result.success(null)
            return
        }
        // Null marks loading until the fetch below finishes.
        _userLiveData.value = null
        userLoad = viewModelScope.launch {
            val user = eventDispatcher.getUser(slug, state.accessToken)
            // If a newer refresh cancelled this job while getUser was returning, isActive is false
            // and the stale user is dropped; for example, after a sign-out mid-fetch the value
            // stays success(null).
            if (isActive) _userLiveData.value = user
        }
    }

    override fun onCleared() {
        // observeForever is not tied to any lifecycle, so without this removal the repository
        // would keep this view model reachable.
        remoteRepository.getAuthLiveData().removeObserver(authObserver)
    }

    class Factory(
        private val remoteRepository: TraktAuthRepository,
        private val eventDispatcher: UserService
    ) : ViewModelProvider.Factory {
        /**
         * Whatever class is requested, the factory always returns a MainScreenViewModel, hence the
         * unchecked cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MainScreenViewModel(remoteRepository, eventDispatcher) as T
    }
}
