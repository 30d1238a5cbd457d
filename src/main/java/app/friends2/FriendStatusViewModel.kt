/*
 * Tracks, for the item built from userId, whether each friend has seen it and has it on their
 * watchlist, driven by the repository's friends LiveData. Every successful friends update starts
 * one coroutine per friend for each status kind. Each result is stored in a concurrent map, and
 * the whole list is rebuilt from both maps and pushed to statuses. A failed or null friends result
 * publishes null instead. The forever observer added in init is removed in onCleared.
 */
package app.friends2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.SeenStatus
import app.model.TraktUser
import app.model.WatchlistStatus
import app.lorlavo.support.Result
import app.trakt.FriendsRepository
import kotlinx.coroutines.launch
import movies.id.ItemRef
import java.util.concurrent.ConcurrentHashMap

class FriendStatusViewModel(
    private val userId: Int,
    private val friendsRepository: FriendsRepository
) : ViewModel()
{
    class ViewModelFactory(
        private val userId: Int,
        private val friendsRepository: FriendsRepository) : ViewModelProvider.Factory
    {
        // Ignores modelClass and always returns a FriendStatusViewModel cast to T.
        override fun <T : ViewModel> create(modelClass: Class<T>): T
            = FriendStatusViewModel(userId, friendsRepository) as T
    }

    val friendsLiveData = friendsRepository.friendsStatusLive
    private val seenStatuses = ConcurrentHashMap<TraktUser, kotlin.Result<SeenStatus>>()
    private val watchlistStatuses = ConcurrentHashMap<TraktUser, kotlin.Result<WatchlistStatus>>()
    private val _statuses = MutableLiveData<List<Pair<TraktUser, Statuses>>?>()
    val statuses: LiveData<List<Pair<TraktUser, Statuses>>?> get() = _statuses
    private val friendsObserver = Observer<Result<List<TraktUser>>?> { result -> observeFriends(result) }

    init
    {
        // observeForever is needed because a ViewModel has no lifecycle owner, and the matching
        // removal in onCleared stops the repository from keeping this instance.
        friendsLiveData.observeForever(friendsObserver)
    }

    override fun onCleared()
    {
        friendsLiveData.removeObserver(friendsObserver)
        super.onCleared()
    }

    fun refresh()
    {
        friendsRepository.refreshFriends();
    }

    private fun observeFriends(result: Result<List<TraktUser>>?)
    {
        // Handling runs in viewModelScope, so pending work is cancelled once the ViewModel is
        // cleared.
        viewModelScope.launch {
            onFriendsChanged(result)
        }
    }

    private fun onFriendsChanged(result: Result<List<TraktUser>>?)
    {
        when(result)
        {
            is Result.Success ->
            {
                fetchSeenStatuses(result.result)
                fetchWatchlistStatuses(result.result)
            }

            else ->
            {
                seenStatuses.clear()
                // Null tells observers that there is no friend list to show.
                _statuses.value = null
            }
        }
    }

    private fun fetchSeenStatuses(friends: List<TraktUser>)
    {
        friends.forEach { friend ->
            seenStatuses[friend] = kotlin.Result.success(SeenStatus.UNKNOWN)
        }

        // Publishes the UNKNOWN placeholders at once, so every friend is listed before any lookup
        // returns.
        _statuses.value = buildStatuses(friends)

        friends.forEach { friend ->
            viewModelScope.launch {
                // Lookups finish in any order, and each one rebuilds the full list, so three
                // friends give one placeholder emission plus three updates here.
                seenStatuses[friend] = friendsRepository.submitItem(ItemRef(userId), friend)
                _statuses.value = buildStatuses(friends)
            }
        }
    }

    private fun fetchWatchlistStatuses(friends: List<TraktUser>)
    {
        friends.forEach { friend ->
            watchlistStatuses[friend] = kotlin.Result.success(WatchlistStatus.UNKNOWN)
        }

        _statuses.value = buildStatuses(friends)

        friends.forEach { friend ->
            viewModelScope.launch {
                // Exceptions become a failed Result, so an error is shown for that friend only.
                watchlistStatuses[friend] = try
                {
                    kotlin.Result.success(friendsRepository.isInWatchlist(ItemRef(userId), friend))
                }
                catch(ex: Exception)
                {
                    kotlin.Result.failure(ex)
                }
                _statuses.value = buildStatuses(friends)
            }
        }
    }

    // Friends without a stored result yet are reported as UNKNOWN.
    private fun buildStatuses(friends: List<TraktUser>): List<Pair<TraktUser, Statuses>>
    {
        // The output keeps the order of the friends argument.
        return friends.map { friend ->
            friend to Statuses(
                seenStatuses[friend] ?: kotlin.Result.success(SeenStatus.UNKNOWN),
                watchlistStatuses[friend] ?: kotlin.Result.success(WatchlistStatus.UNKNOWN))
        }
    }

    data class Statuses(
        val seenStatus: kotlin.Result<SeenStatus>,
        val watchlistStatus: kotlin.Result<WatchlistStatus>)
}
