/*
 * Exposes the signed-in user as a one-item list and the saved watch country as LiveData. On
 * construction it at once shows a placeholder user built from the stored slug. It then replaces
 * that placeholder with the user fetched with the stored token, if that call succeeds.
 */
package app.country

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.di.ServiceLocator
import app.model.TraktUser
import app.trakt.TraktAuthRepository
import app.trakt.UserService
import app.trakt.WatchRegionStore
import kotlinx.coroutines.launch

class WatchCountryViewModel(
    traktStoreRepository: TraktAuthRepository,
    traktUsersRepository: UserService,
    watchCountryRepository: WatchRegionStore
) : ViewModel() {
    private val storeRepository: TraktAuthRepository = traktStoreRepository
    private val usersRepository: UserService = traktUsersRepository
    private val watchCountryRepository: WatchRegionStore = watchCountryRepository

    val mutableCountry = MutableLiveData<List<TraktUser>>()
    /**
     * Collected in viewModelScope's context, so collection ends when the view model is cleared.
     */
    val watchCountry = watchCountryRepository.observeCountry().asLiveData(viewModelScope.coroutineContext)

    fun isCurrentUser(user: TraktUser): Boolean {
        return storeRepository.getSlug() == user.slug
    }

    init {
        // Starts empty, so observers see an empty list when no token or slug is stored.
        mutableCountry.setValue(emptyList())
        val token = traktStoreRepository.getAccessToken()
        val slug = traktStoreRepository.getSlug()
        if (token != null && slug != null) {
            // Placeholder made only from the slug, shown until the fetch returns; if the fetch
            // fails, it stays.
            mutableCountry.setValue(listOf(TraktUser(slug, false, slug, slug, null)))

            viewModelScope.launch {
                val currentUser = usersRepository.getUser(slug, token)

                currentUser.getOrNull()?.also {
                    mutableCountry.setValue(listOf(it))
                }
            };
        }
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val services = ServiceLocator
            return WatchCountryViewModel(
                services.remoteRepository,
                services.eventDispatcher,
                services.preferencesRepository
            ) as T
        }
    }
}
