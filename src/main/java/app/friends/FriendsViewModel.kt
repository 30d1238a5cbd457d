/*
 * Merges the current user and two user lists into one sorted set for a user list screen, and keeps
 * a selection with the same ordering. Two repository LiveData streams are observed forever from
 * init and feed the lists, while the current user is fetched once with the stored token. Every
 * change rebuilds the state. The state stays null until all three parts are known and becomes an
 * error if any part failed.
 */
package app.friends

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.di.ServiceLocator
import app.model.TraktUser
import app.lorlavo.support.Result
import app.lorlavo.support.getOrThrow
import app.trakt.FriendsRepository
import app.trakt.TraktAuthRepository
import app.trakt.UserService
import java.util.Comparator
import java.util.Locale
import java.util.TreeSet
import kotlinx.coroutines.launch

/**
 * Logica de prezentare a listei de prieteni / utilizatori
 */
class FriendsViewModel(
    traktStoreRepository: TraktAuthRepository,
    private val usersRepository: UserService,
    private val friendsRepository: FriendsRepository
) : ViewModel() {

    private val storeRepository: TraktAuthRepository = traktStoreRepository

    private val resultLiveData = MutableLiveData<Result<Set<TraktUser>>?>()

    val selectedUsers: MutableSet<TraktUser>

    /**
     * Uses Kotlin's own Result, as returned by getUser; null means the fetch has not finished,
     * while success(null) means no one is signed in.
     */
    private var currentUser: kotlin.Result<TraktUser?>? = null
    private var friends: Result<List<TraktUser>>? = null
    private var users: Result<List<TraktUser>>? = null

    val results: LiveData<Result<Set<TraktUser>>?>
        get() = resultLiveData

    fun removeSelectedUser(traktUser: TraktUser): Boolean {
        return selectedUsers.remove(traktUser)
    }

    fun addSelectedUser(traktUser: TraktUser): Boolean {
        return selectedUsers.add(traktUser)
    }

    fun isCurrentUser(traktUser: TraktUser): Boolean {
        return traktUser.slug == storeRepository.getSlug()
    }

    private fun buildState(): Result<Set<TraktUser>>? {
        return try {
            // getOrThrow on an Error throws, so one failed list turns the whole state into
            // Result.Error below.
            val friends = friends?.getOrThrow()
            val users = users?.getOrThrow()
            val currentUser = currentUser

            if (friends == null || users == null || currentUser == null) {
                return null
            }

            // The set both orders and deduplicates through the comparator, with the current user
            // first. Example: current slug bob, friends anna and Zed, and users holding the same
            // Zed again give the set bob, anna, Zed, with Zed kept once.
            val result = TreeSet(userComparator(currentUser.getOrThrow()?.slug))
            currentUser.getOrThrow()?.also {
                result.add(it)
            }

            result.addAll(friends)
            result.addAll(users)
            Result.Success(result)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    private fun userComparator(slug: String?): Comparator<TraktUser> {
        return Comparator { a, b -> compareUsers(slug, a, b) }
    }

    private fun compareUsers(slug: String?, a: TraktUser, b: TraktUser): Int {
        return when {
            // Equal users must compare as 0 or the TreeSet would keep duplicates; two different
            // users with the same upper-cased name are then ordered by slug, so both are kept.
            a == b -> 0
            a.slug == slug -> -1
            b.slug == slug -> 1
            else -> (a.name ?: a.slug).uppercase(Locale.ROOT).compareTo(
                (b.name ?: b.slug).uppercase(Locale.ROOT)
            ).takeIf { it != 0 } ?: a.slug.compareTo(b.slug)
        }
    }

    private val friendsObserver = Observer<Result<List<TraktUser>>?> {
        onFriendsChanged(it)
    }

    private val usersObserver = Observer<Result<List<TraktUser>>?> {
        onUsersChanged(it)
    }

    private fun onUsersChanged(result: Result<List<TraktUser>>?) {
        users = result
        resultLiveData.setValue(buildState())
    }

    private fun onFriendsChanged(result: Result<List<TraktUser>>?) {
        friends = result
        resultLiveData.setValue(buildState())
    }

    override fun onCleared() {
        // Observers added with observeForever have no lifecycle to end them, so each is removed
        // here from the stream it was added to.
        friendsRepository.friendsStatusLive.removeObserver(usersObserver)
        friendsRepository.watchlistStatusLive.removeObserver(friendsObserver)
        super.onCleared()
    }

    init {
        val token = traktStoreRepository.getAccessToken()
        val slug = traktStoreRepository.getSlug()

        if (token == null || slug == null) {
            // With no stored login, the current user is known to be absent at once, so the state
            // can build from the two lists alone.
            currentUser = kotlin.Result.success(null)
        } else {
            viewModelScope.launch {
                currentUser = usersRepository.getUser(slug, token)
                // Rebuilds after the fetch, because the lists may already have arrived while
                // currentUser was still null.
                resultLiveData.setValue(buildState())
            }
        }

        friendsRepository.watchlistStatusLive.observeForever(friendsObserver)
        friendsRepository.friendsStatusLive.observeForever(usersObserver)

        // Uses the same ordering, so adding a user equal to one already selected returns false and
        // the current user sorts first.
        selectedUsers = TreeSet(userComparator(slug))
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val services = ServiceLocator
            return FriendsViewModel(services.remoteRepository, services.eventDispatcher, services.movieListRepository) as T
        }
    }
}
