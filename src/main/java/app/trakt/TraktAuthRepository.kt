/*
 * Keeps the Trakt token and slug in TraktStore and mirrors the resulting AuthState into a LiveData
 * and a StateFlow, writing the store first and then both holders. Both start from what the store
 * holds at construction. Slug saves go through Firebase first when a user is signed in, and reach
 * the store only if that succeeds.
 */
package app.trakt

import androidx.lifecycle.LiveData
import app.trakt.auth.TraktStore
import app.time.ClockSource
import androidx.lifecycle.MutableLiveData
import app.lorlavo.support.ResultCallback
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import oauth.OAuthToken

/**
 * Handles authentication and persistence of access tokens.
 */
open class TraktAuthRepository(
    private val traktStore: TraktStore,
    private val database: FirebaseDatabase,
    private val auth: FirebaseAuth,
    private val saveUserSlugInFirebase: ClockSource
) {
    /**
     * Integrated is not a data class, so equal-looking instances differ and the flow emits each
     * one; NotIntegrated is one object, so setting it again does not emit.
     */
    sealed class AuthState {
        data object NotIntegrated : AuthState()
        class Integrated(val accessToken: OAuthToken, val slug: String?) : AuthState()
    }

    private val authLiveData: MutableLiveData<AuthState> by lazy(LazyThreadSafetyMode.NONE) {
        createAuthLiveData(this)
    }

    /**
     * Reading authLiveData here runs its lazy initializer during construction, and
     * createAuthLiveData always sets a value synchronously, so the !! holds.
     */
    private val authStateFlow: MutableStateFlow<AuthState> = MutableStateFlow(authLiveData.value!!)

    open fun getAccessToken(): OAuthToken? = traktStore.getTokenInfo()
    open fun getSlug(): String? = traktStore.getSlug()
    open fun getAuthLiveData(): LiveData<AuthState> = authLiveData
    open fun getAuthStateFlow(): StateFlow<AuthState> = authStateFlow

    open fun logout() {
        traktStore.clear()
        // postValue delivers on the main thread later while the flow changes at once, so flow
        // collectors can see the new state first.
        authLiveData.postValue(AuthState.NotIntegrated)
        authStateFlow.value = AuthState.NotIntegrated
    }

    open fun setAccessToken(accessToken: OAuthToken) {
        traktStore.saveTokenInfo(accessToken)

        authLiveData.postValue(AuthState.Integrated(accessToken, getSlug()))
        authStateFlow.value = AuthState.Integrated(accessToken, getSlug())
    }

    open fun saveSlug(slug: String, callback: ResultCallback<Unit, Exception>?) {
        fun onTaskSuccess() {
            traktStore.saveSlug(slug)
            val accessToken = getAccessToken()
            val state = if (accessToken != null)
                AuthState.Integrated(accessToken, slug)
            else
                AuthState.NotIntegrated
            authLiveData.postValue(state)
            authStateFlow.value = state
            callback?.onSuccess(Unit)
        }
        // If the Firebase write fails, the store and both holders keep their old values and the
        // callback gets the task's exception; with no signed-in user the slug is saved locally
        // only, and with no stored token the new state is NotIntegrated.
        val currentUser = auth.currentUser
        if (currentUser != null)
            saveUserSlugInFirebase.saveSlug(database, currentUser, slug) { task ->
                if (task.isSuccessful)
                    onTaskSuccess()
                else
                    callback?.onError(task.exception!!)
            }
        else
            onTaskSuccess()
    }

    open suspend fun saveSlugSuspend(slug: String): Result<Unit> = suspendCoroutine { continuation ->
        saveSlug(slug, object : ResultCallback<Unit, Exception> {
            override fun onSuccess(value: Unit) {
                continuation.resume(Result.success(Unit))
            }

            override fun onError(error: Exception) {
                continuation.resume(Result.failure(error))
            }
        })
    }

    open fun observeAuth() {
        // Each call adds another listener, and it pushes the stored slug to Firebase with no
        // callback on any auth change with a signed-in user.
        auth.addAuthStateListener {
            val slug = getSlug()
            if (it.currentUser != null && slug != null) {
                saveSlug(slug, null)
            }
        }
    }

    companion object {
        private fun createAuthLiveData(repository: TraktAuthRepository): MutableLiveData<AuthState> {
            val live: MutableLiveData<AuthState> = MutableLiveData()
            val token = repository.getAccessToken()
            val value = if (token != null)
                AuthState.Integrated(token, repository.getSlug())
            else
                AuthState.NotIntegrated
            // setValue is allowed only on the main thread, so construction must happen there.
            live.value = value
            return live
        }
    }
}
