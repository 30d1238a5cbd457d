/*
 * Resolves ids to MediaIds, looks up a TraktUser for each tvdbId, and publishes the pairs through
 * LiveData. loadUsers runs in one coroutine: refreshUsers fills cachedUsers for ids not seen
 * before, each cached entry is then paired with a user from loadUser, and the map is set once at
 * the end. Both caches keep empty results, so a lookup that returned nothing is not repeated.
 */
package app.viewmodel4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.MediaIds
import app.model.TraktUser
import app.trakt.UserService
import app.trakt.UsersByIdCache
import java.util.Optional
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UserViewModel(private val usersRepository: UsersByIdCache, private val traktUsersRepository: UserService): ViewModel() {

   private val liveUsers = MutableLiveData<Map<String, Pair<MediaIds?, TraktUser?>>>(mapOf())

    val getLiveUsers: LiveData<Map<String, Pair<MediaIds?, TraktUser?>>>
        get() = liveUsers


    private val cachedUsers = hashMapOf<String, Optional<MediaIds>>()
    private val traktUserCache = hashMapOf<String, Optional<TraktUser>>()

    private suspend fun loadUser(username: String): TraktUser? {
        // A cached Optional, even an empty one, is non-null, so the service is called only when
        // the key is missing.
        val user = traktUserCache[username] ?: Optional.ofNullable(traktUsersRepository.getUser(username).getOrNull())
        traktUserCache[username] = user
        return user.orElse(null)
    }

    private suspend fun refreshUsers(userIds: Collection<String>) {
        val unknowns = userIds.minus(cachedUsers.keys)
        unknowns.forEach { userId ->
            cachedUsers[userId] = Optional.ofNullable(usersRepository.getUserById(userId).getOrNull())
        }
    }

    /**
     * Returns the Job so callers can wait for the load or cancel it.
     */
    fun loadUsers(userIds: Collection<String>): Job = viewModelScope.launch {
        refreshUsers(userIds)
        val map = hashMapOf<String, Pair<MediaIds?, TraktUser?>>()

        // Iterates all of cachedUsers, so the published map holds every id loaded so far, not only
        // those in userIds.
        cachedUsers.forEach{(k, v) ->
            val t = v.orElse(null)
            val tvdbId = t?.tvdbId
            if (tvdbId != null) {
                val user = loadUser(tvdbId)
                map += k to (t to user)
            } else {
                map += k to (t to null)
            }
        }
        liveUsers.value = map

    }

    class UserViewModelFactory(private val usersRepository: UsersByIdCache, private val traktUsersRepository: UserService) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return UserViewModel(usersRepository, traktUsersRepository) as T
        }
    }
}
