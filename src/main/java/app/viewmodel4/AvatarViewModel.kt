/*
 * Exposes one avatar URL as LiveData, resolved once when the view model is created. If the stored
 * slug or access token is missing, the URL comes from the signed-in Firebase user's photo;
 * otherwise it comes from the user returned by the user service for that slug and token. The
 * nested factory builds the view model from the same three dependencies.
 */
package app.viewmodel4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.trakt.TraktAuthRepository
import app.trakt.UserService
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AvatarViewModel(
    private val auth: FirebaseAuth,
    private val traktStoreRepository: TraktAuthRepository,
    private val traktUsersRepository: UserService
) : ViewModel() {

    private val avatarUrl = MutableLiveData<String?>()

    val getAvatarUrlLiveData: LiveData<String?> = avatarUrl

    init {
        loadAvatarUrl()
    }

    /**
     * Runs in viewModelScope, so the lookup ends when the view model is cleared, and
     * LiveData.value is set on the main thread that scope uses.
     */
    private fun loadAvatarUrl(): Job = viewModelScope.launch {
        val keyId = traktStoreRepository.getSlug()
        val token = traktStoreRepository.getAccessToken()
        if (keyId == null || token == null) {
            val url = auth.currentUser?.photoUrl
            avatarUrl.value = url?.toString()
        } else {
            // A failed lookup becomes null, so the avatar is cleared instead of throwing.
            val user = traktUsersRepository.getUser(keyId, token).getOrNull()
            avatarUrl.value = user?.avatarUrl
        }
    }

    class AvatarViewModelFactory(
        private val auth: FirebaseAuth,
        private val traktStoreRepository: TraktAuthRepository,
        private val traktUsersRepository: UserService
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: java.lang.Class<T>): T {
            // modelClass is not checked; the unchecked cast assumes the caller asked for
            // AvatarViewModel.
            return AvatarViewModel(auth, traktStoreRepository, traktUsersRepository) as T
        }
    }
}
