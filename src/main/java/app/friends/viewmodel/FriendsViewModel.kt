/*
 * Backs a screen about one Trakt user's friends and follow state. On creation it launches two
 * coroutines: one loads a single distinct item for the user, and one loads the user's stats with
 * the stored access token. Two switchMap chains then turn that data into a backdrop URL and a live
 * follow status. The boolean getters read whichever status is current. The follow actions publish
 * their results through single-delivery events, and the nested factory supplies the shared API
 * service and auth repository.
 */
package app.friends.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.livedata.SingleLiveEvent
import app.model.TitleDetails
import app.model.TraktUser
import app.model.TraktUserStats
import app.lorlavo.support.Result as SupportResult
import app.trakt.FriendsRepository
import app.image.ImageResolution
import app.media.FollowStatus
import app.trakt.FriendsRepository.FriendshipStatusResult as FriendshipState
import app.trakt.FriendStatus as FriendshipStatus
import app.trakt.TraktAuthRepository
import images.ImageRepository
import kotlinx.coroutines.launch

class FriendsViewModel(
    private val friendsRepository: FriendsRepository,
    private val mediaImageCache: ImageRepository,
    private val traktUser: TraktUser,
    private val traktApiService: TraktApiService,
    private val traktStoreRepository: TraktAuthRepository,
) : ViewModel() {
    /**
     * Only ever holds the constructor's user, so followStatus maps to a single repository
     * LiveData.
     */
    private val userLiveData: MutableLiveData<TraktUser> =
        MutableLiveData(traktUser)
    /**
     * Stays empty until the first init coroutine finishes, so friendsResult emits nothing before
     * then.
     */
    private val friendsListLiveData: MutableLiveData<Result<List<Pair<*, TitleDetails>>>> =
        MutableLiveData()
    private val _remoteStatusLiveData: MutableLiveData<Result<TraktUserStats>> = MutableLiveData()
    val remoteStatusLiveData: LiveData<Result<TraktUserStats>>
        get() = _remoteStatusLiveData
    private val _followersEvent = SingleLiveEvent<SupportResult<FollowStatus>>()
    val followersEvent: LiveData<SupportResult<FollowStatus>>
        get() = _followersEvent
    private val _followingEvent = SingleLiveEvent<SupportResult<Unit>>()
    val followingEvent: LiveData<SupportResult<Unit>>
        get() = _followingEvent
    val friendsResult: LiveData<String?>
    val followStatus: LiveData<FriendshipState>


    init {
        // count = 1 because resultToFollowers only looks at the first entry.
        viewModelScope.launch { friendsListLiveData.value =
            friendsRepository.fetchDistinctItems(user = traktUser, count = 1)
        }
        viewModelScope.launch { _remoteStatusLiveData.value =
            runCatching {
                traktApiService.fetchUserStats(
                    traktUser.slug,
                    traktStoreRepository.getAccessToken()
                )
            }
        }

        // Each new list result swaps in a fresh image LiveData from resultToFollowers.
        friendsResult = friendsListLiveData.switchMap { result -> resultToFollowers(result) }
        followStatus = userLiveData.switchMap { user  ->  loadFollowersList(user) }
    }

    /**
     * All three status checks are false while the status is unloaded or a Failure.
     */
    val isFollowing: Boolean
        get() = (followStatus.value as? FriendshipState.Status?)?.status == FriendshipStatus.FOLLOWING

    val isNotFollowing: Boolean
        get() = (followStatus.value as? FriendshipState.Status?)?.status == FriendshipStatus.NOT_FOLLOWING

    val isFriends: Boolean
        get() = (followStatus.value as? FriendshipState.Status?)?.status == FriendshipStatus.FRIENDS

    /**
     * Non-null only when the current status is a Failure.
     */
    val error: Throwable?
        get() = (followStatus.value as? FriendshipState.Failure?)?.error

    /**
     * The result is set on the event only after the repository call returns, within
     * viewModelScope.
     */
    fun loadFollowing() = viewModelScope.launch {
        val friendsUser: SupportResult<Unit> = friendsRepository.getFriendshipStatus(traktUser.slug)
        _followingEvent.value = friendsUser
    }

    fun loadFollowers() = viewModelScope.launch {
        _followersEvent.value = friendsRepository.updateFriendship(traktUser.slug)
    }

    fun syncFriends() {
        friendsRepository.refreshUser(traktUser.slug)
    }

    // Loads the backdrop image for the title of the first entry in the list
    private fun resultToFollowers(result: Result<List<Pair<*, TitleDetails>>>): LiveData<String?> {
        val liveData = MutableLiveData<String?>()

        // A failure emits null, so observers can clear any image shown before.
        result
            .onFailure {
                liveData.value = null
            }
            .onSuccess {
                val first = it.firstOrNull()
                // For an empty list, or a first entry with null details, the returned LiveData
                // never receives a value.
                if (first?.second != null) {
                    viewModelScope.launch {
                        val titleDetails = first.second
                        // Only the first backdrop builder is taken; an empty backdrop list yields
                        // null.
                        liveData.value =
                            mediaImageCache.fetchImages(titleDetails!!).backdropUrlBuilders.firstOrNull()?.resolveUrl(ImageResolution.W780)
                    }
                }
            }

        return liveData
    }

    private fun loadFollowersList(user: TraktUser): LiveData<FriendshipState> {
        return friendsRepository.getUserStatusLive(user.slug)
    }


    class FriendsViewModelFactory(
        private val friendsRepository: FriendsRepository,
        private val mediaImageCache: ImageRepository,
        private val traktUser: TraktUser,
    ) : ViewModelProvider.Factory {

        /**
         * Ignores modelClass and always builds a FriendsViewModel. The API service and auth
         * repository come from global holders, not from the factory's constructor.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val viewModel =
                FriendsViewModel(
                    friendsRepository,
                    mediaImageCache,
                    traktUser,
                    TraktClientHolder.service,
                    ServiceLocator.instance.remoteRepository
                )
            return viewModel as T
        }
    }
}
