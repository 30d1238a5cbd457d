/*
 * Turns the repository's friend list into last-watched entries for the Home screen. It observes
 * friendsStatusLive with observeForever from init, and onCleared removes that observer. Each
 * Success launches a coroutine that asks Trakt, with one concurrent request per friend, when that
 * friend last watched something, then sorts the answers and publishes them. Error, Loading and
 * null are passed straight through. refresh only asks the repository to reload, and the new list
 * arrives through the same observer.
 */
package app.initialscreen.listings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.lorlavo.support.Result
import app.model.TraktUser
import app.trakt.FriendsRepository
import app.ui.history.model.ListEntry
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * The Home strip of friends' activity: each friend with when they last watched something, the
 * latest first. Signed out of Trakt it holds the repository's Loading.
 */
class FriendsRecentActivityViewModel(private val friendsRepository: FriendsRepository) : ViewModel() {
    private val activity = MutableLiveData<Result<List<ListEntry>>?>()
    val liveData: LiveData<Result<List<ListEntry>>?> get() = activity

    /**
     * Kept in a field so that onCleared can remove this exact observer instance.
     */
    private val friendsObserver = Observer<Result<List<TraktUser>>?> { onFriends(it) }

    init {
        friendsRepository.friendsStatusLive.observeForever(friendsObserver)
    }

    private fun onFriends(result: Result<List<TraktUser>>?) {
        when (result) {
            is Result.Success -> viewModelScope.launch {
                activity.value = try {
                    val token = ServiceLocator.remoteRepository.getAccessToken()
                    // One async request per friend, all run concurrently; the answers have no
                    // useful order until they are sorted below.
                    val entries = result.result.map { friend ->
                        async { ListEntry.WatchedEntry(friend, TraktClientHolder.service.getLastWatchedAt(friend.slug, token)) }
                    }.awaitAll().sortedByDescending { it.watchedAt }
                    // A friend list with no entries yields a single EmptyEntry instead of an empty
                    // list.
                    Result.Success(entries.ifEmpty { listOf(ListEntry.EmptyEntry) })
                } catch (e: Exception) {
                    Result.Error(e)
                }
            }
            is Result.Error -> activity.value = Result.Error(result.error)
            is Result.Loading -> activity.value = Result.Loading()
            // A null status is passed on as null.
            null -> activity.value = null
        }
    }

    fun refresh() {
        friendsRepository.refreshFriends()
    }

    override fun onCleared() {
        friendsRepository.friendsStatusLive.removeObserver(friendsObserver)
        super.onCleared()
    }
}
