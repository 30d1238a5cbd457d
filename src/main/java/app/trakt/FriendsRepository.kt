/*
 * Exposes a signed-in user's friend and watchlist state as LiveData that follows the auth state
 * published by TraktAuthRepository, and wraps other API calls in result types. Three switchMap
 * streams react to each auth change: two start coroutine loads on a main-thread scope into shared
 * MutableLiveData, and the third fetches the user by slug. Per-user MediatorLiveData instances,
 * cached by slug, merge the two list streams into a FriendshipStatusResult. getFriendshipStatus
 * and updateFriendship post in-progress values to that mediator and then reload the lists, so the
 * merged status is recomputed. The remaining suspend functions make one or more API calls and wrap
 * any exception as a failure value.
 */
package app.trakt

import android.util.SparseIntArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.auth.BearerStringCall
import app.auth.TraktApiService
import app.auth.followUserCoroutine
import app.model.MovieMetadata
import app.media.FollowStatus
import app.model.ItemsWithPaging
import app.model.SeenStatus
import app.model.TitleDetails
import app.model.TraktUser
import app.model.WatchlistStatus
import app.lorlavo.support.Result
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.launch
import movies.id.ItemRef
import oauth.OAuthToken

/**
 * Repository for Trakt data.
 *
 * Mainly handles the semantics of state transitions, such as changes of the
 * Trakt integration or changing friendships.
 */
open class FriendsRepository(
    private val apiService: TraktApiService,
    private val traktStore: TraktAuthRepository
) {
    /**
     * MainScope uses the main dispatcher, so the loaders launched here can assign LiveData.value
     * directly instead of posting.
     */
    private val scope = MainScope()

    //friends
    private val friendsLiveData: MutableLiveData<Result<List<TraktUser>>?> = MutableLiveData()
    /**
     * Replaced by each successful friends load, keyed by slug, and cleared when there is no
     * integration, token or slug.
     */
    private var friendsMap: Map<String, TraktUser> = mapOf()

    /**
     * Each auth emission runs handleFriendsState, which resets or reloads and then returns the
     * same friendsLiveData, so observers keep a single source across auth changes.
     */
    open val friendsStatusLive = traktStore.getAuthLiveData().switchMap { state ->
        handleFriendsState(state)
    }

    private val watchlistLiveData: MutableLiveData<Result<List<TraktUser>>?> = MutableLiveData()
    private var watchlistMap: Map<String, TraktUser> = mapOf()

    /**
     * Same pattern as friendsStatusLive, but without clearing watchlistMap on NotIntegrated.
     */
    val watchlistStatusLive = traktStore.getAuthLiveData().switchMap { state ->
        handleWatchlistState(state)
    }

    /**
     * Unlike the two streams above, every auth emission yields a new LiveData, so a result that
     * arrives late for an old state lands on an instance that is no longer switched in.
     */
    val statusLive = traktStore.getAuthLiveData().switchMap { state ->
        loadStatusLive(state)
    }

    /**
     * Entries are added and never removed, so all callers for one slug share one mediator and its
     * two sources.
     */
    private val statusByUserSlug = HashMap<String, LiveData<FriendshipStatusResult>>()

    sealed class FriendshipStatusResult {
        data object LoadingInProgress: FriendshipStatusResult()
        data object FollowingInProgress: FriendshipStatusResult()
        data object UnfollowingInProgress: FriendshipStatusResult()
        class Failure(val error: Throwable): FriendshipStatusResult()
        class Status(val status: FriendStatus): FriendshipStatusResult()
        data object UserNotIntegratedWithTrakt: FriendshipStatusResult()
    }

    sealed class ListResult {
        class Success(val watchlist: List<TitleDetails>): ListResult()
        class Failure(val error: Exception): ListResult()
    }

    /**
     * The mediator is cached before its sources are added. Both last values start as null, so
     * combineStatus reports LoadingInProgress until both the friends and watchlist streams have
     * emitted.
     */
    private fun createStatusLiveData(userSlug: String): LiveData<FriendshipStatusResult> {
        val mediator = MediatorLiveData<FriendshipStatusResult>()
        statusByUserSlug[userSlug] = mediator
        var lastFollowStatus: Result<List<TraktUser>>? = null
        var lastWatchlistStatus: Result<List<TraktUser>>? = null
        mediator.addSource(friendsStatusLive) {
            lastFollowStatus = it
            mediator.value = combineStatus(lastFollowStatus, lastWatchlistStatus, userSlug)
        }
        mediator.addSource(watchlistStatusLive) {
            lastWatchlistStatus = it
            mediator.value = combineStatus(lastFollowStatus, lastWatchlistStatus, userSlug)
        }
        return mediator
    }

    open fun getUserStatusLive(userSlug: String): LiveData<FriendshipStatusResult> {
        return statusByUserSlug[userSlug] ?: createStatusLiveData(userSlug)
    }

    /**
     * A null input means a load is in flight, because the loaders set null before fetching.
     * Loading means there is no integration, token or slug. Example: friends Success and watchlist
     * null gives LoadingInProgress. Friends Loading and watchlist Error gives
     * UserNotIntegratedWithTrakt. Friends Error and watchlist Success gives a Failure carrying the
     * friends error.
     */
    private fun combineStatus(
        nullableFollowStatus: Result<List<TraktUser>>?,
        nullableWatchlistStatus: Result<List<TraktUser>>?,
        userId: String
    ): FriendshipStatusResult {
        val friendStatusValue = nullableFollowStatus
        val watchlistStatusValue = nullableWatchlistStatus
        return if (friendStatusValue is Result.Success && watchlistStatusValue is Result.Success) {
            // Being in the friends list takes priority and maps to FRIENDS; being only in the
            // watchlist list maps to FOLLOWING.
            val isFollowing = friendStatusValue.result.any { it.slug == userId }
            val isFriend = watchlistStatusValue.result.any { it.slug == userId }
            FriendshipStatusResult.Status(when {
                isFollowing -> FriendStatus.FRIENDS
                isFriend -> FriendStatus.FOLLOWING
                else -> FriendStatus.NOT_FOLLOWING
            })
        } else if (nullableFollowStatus != null && nullableWatchlistStatus != null) {
            //we have a result
            if (friendStatusValue is Result.Loading || watchlistStatusValue is Result.Loading)
                FriendshipStatusResult.UserNotIntegratedWithTrakt
            else FriendshipStatusResult.Failure(if (friendStatusValue is Result.Error) friendStatusValue.error
                else (watchlistStatusValue as Result.Error).error)
        } else {
            FriendshipStatusResult.LoadingInProgress
        }
    }

    open suspend fun getWatchlistEntries(user: TraktUser): ListResult {
        return fetchWatchlistFromApi(user = user, token = traktStore.getAccessToken())
    }

    /**
     * The list cast is unchecked. Any exception thrown by fetchByFilter is returned as a Failure
     * rather than rethrown.
     */
    private suspend fun fetchWatchlistFromApi(user: TraktUser, token: OAuthToken?) =
        try {
            @Suppress("UNCHECKED_CAST")
            ListResult.Success(apiService.fetchByFilter(user, token) as List<TitleDetails>)
        } catch (e: Exception) {
            ListResult.Failure(e)
        }

    /**
     * Integrated does not reset friendsMap here; loadFriends checks the token and slug again
     * itself.
     */
    private fun handleFriendsState(state: TraktAuthRepository.AuthState)
            : LiveData<Result<List<TraktUser>>?> {
        when (state) {
            is TraktAuthRepository.AuthState.NotIntegrated -> {
                friendsMap = mapOf()
                friendsLiveData.value = Result.Loading()
            }

            is TraktAuthRepository.AuthState.Integrated -> {
                loadFriends()
            }
        }
        return friendsLiveData
    }

    private fun handleWatchlistState(state: TraktAuthRepository.AuthState)
            : LiveData<Result<List<TraktUser>>?> {
        when (state) {
            is TraktAuthRepository.AuthState.NotIntegrated -> {
                watchlistLiveData.value = Result.Loading()
            }

            is TraktAuthRepository.AuthState.Integrated -> {
                loadWatchlist()
            }
        }
        return watchlistLiveData
    }

    open fun refreshWatchlist() {
        loadWatchlist()
    }
    open fun refreshFriends() {
        loadFriends()
    }

    /**
     * Reloading both lists recomputes every cached per-user mediator, not only the one for
     * userSlug.
     */
    open fun refreshUser(userSlug: String) {
        refreshFriends()
        refreshWatchlist()
    }

    open suspend fun getFriendshipStatus(userSlug: String): Result<Unit> {
        // Without a token it returns Loading and posts nothing to the mediator. The cast succeeds
        // because getUserStatusLive always returns a MediatorLiveData.
        val token = traktStore.getAccessToken() ?: return Result.Loading()
        (getUserStatusLive(userSlug) as MutableLiveData<FriendshipStatusResult>).postValue(
            FriendshipStatusResult.UnfollowingInProgress)
        // Both success and failure fall through to the reloads below; the call's outcome is only
        // reported through the return value.
        val result = try {
            BearerStringCall(apiService, userSlug, token)()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
        // The friends and watchlist are reloaded once the unfollow call is done, whether it
        // succeeded or failed, so the in-progress status gives way to what the lists hold.
        loadFriends()
        loadWatchlist()
        return result
    }

    open suspend fun updateFriendship(userSlug: String): Result<FollowStatus> {
        val token = traktStore.getAccessToken() ?: return Result.Loading()
        val liveData = (getUserStatusLive(userSlug) as MutableLiveData<FriendshipStatusResult>)
        // The mediator must already hold a value, which requires it to have been observed and to
        // have emitted; otherwise this throws before any network call is made.
        val oldValue = liveData.value!!
        liveData.postValue(FriendshipStatusResult.FollowingInProgress)

        return try {
            // As an expression, this when must cover every FollowStatus, so these two branches are
            // exhaustive. A null body throws inside the try and restores oldValue.
            when (val status = apiService.followUserCoroutine(userSlug, token).body()!!) {
                FollowStatus.PENDING -> {
                    // The lists are not reloaded here, so the previous status is put back.
                    liveData.postValue(oldValue)
                    Result.Success(status)
                }

                FollowStatus.FOLLOWED -> {
                    // The mediator then goes from FollowingInProgress, to LoadingInProgress when
                    // the loaders set null, to a Status once both lists succeed.
                    loadFriends()
                    loadWatchlist()
                    Result.Success(status)
                }
            }
        } catch (e: Exception) {
            liveData.postValue(oldValue)
            Result.Error(e)
        }
    }

    private fun loadStatusLive(state: TraktAuthRepository.AuthState)
            : LiveData<Result<*>?> {
        val liveData = MutableLiveData<Result<*>?>()
        scope.launch {
            val status: Result<*> = when (state) {
                is TraktAuthRepository.AuthState.NotIntegrated -> Result.Loading()
                is TraktAuthRepository.AuthState.Integrated -> {
                    val userSlug = state.slug
                    if (userSlug == null)
                        // Integrated without a slug is treated like no integration.
                        Result.Loading()
                    else try {
                        Result.Success(apiService.fetchByName(userSlug, state.accessToken))
                    } catch (e: Exception) {
                        Result.Error(e)
                    }
                }
            }
            liveData.postValue(status)
        }
        return liveData
    }

    /**
     * Shares the flow of loadFriends: it publishes Loading and returns without a token or slug,
     * and otherwise publishes null and then Success or Error. If two loads overlap, whichever
     * finishes last sets the final value.
     */
    private fun loadWatchlist() {
        val token = traktStore.getAccessToken()
        val userSlug = traktStore.getSlug()
        if (token == null || userSlug == null) {
            watchlistLiveData.value = Result.Loading()
            return
        }

        watchlistLiveData.value = null
        scope.launch {
            try {
                @Suppress("UNCHECKED_CAST")
                val watchlist = (apiService
                    .fetchReviews(slug = userSlug, token = token) as List<TraktUser>)
                    .sortedWith(RatingComparators.comparator)
                // The list is sorted before the slug map is built and before it is published.
                watchlistMap = watchlist.associateBy(TraktUser::slug)
                watchlistLiveData.value = Result.Success(watchlist)
            } catch (e: Exception) {
                watchlistLiveData.value = Result.Error(e)
            }
        }
    }

    private fun loadFriends() {
        val token = traktStore.getAccessToken()
        val userSlug = traktStore.getSlug()
        if (token == null || userSlug == null) {
            friendsMap = mapOf()
            friendsLiveData.value = Result.Loading()
            return
        }

        friendsLiveData.value = null
        scope.launch {
            try {
                @Suppress("UNCHECKED_CAST")
                val friends = (apiService
                    .fetchCollection(userSlug, token) as List<TraktUser>)
                    .sortedWith(RatingComparators.comparator)
                friendsMap = friends.associateBy(TraktUser::slug)
                friendsLiveData.value = Result.Success(friends)
            } catch (e: Exception) {
                friendsLiveData.value = Result.Error(e)
            }
        }
    }

    /**
     * Counts are keyed by the metadata's traktId. If the same id appears twice, the later entry
     * overwrites the earlier one; for example, (id 7, 2) followed by (id 7, 5) leaves 7 mapped to
     * 5.
     */
    suspend fun fetchPairCounts(userSlug: String): kotlin.Result<SparseIntArray> =
        try {
            @Suppress("UNCHECKED_CAST")
            val metadata = apiService.fetchMetadata(userSlug) as List<Pair<MovieMetadata, Int>>
            val map = SparseIntArray()
            metadata.forEach { map.put(it.first.traktId, it.second) }
            kotlin.Result.success(map)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }

    /**
     * supervisorScope stops a failing page request from cancelling its sibling requests. The
     * failure is rethrown at await and caught below, and the scope still waits for the other
     * requests to finish before returning.
     */
    suspend fun fetchAllPages(userSlug: String): kotlin.Result<List<Pair<*, TitleDetails>>> = supervisorScope {
        try {
            @Suppress("UNCHECKED_CAST")
            val firstPage = apiService.fetchPageByName(userSlug, 1) as ItemsWithPaging<Pair<*, TitleDetails>>
            val firstItems: List<Pair<*, TitleDetails>> = firstPage.items
            // Pages 2 through totalPages are requested concurrently; for example, totalPages 3
            // launches pages 2 and 3. The range is empty when totalPages is 1 or less, leaving
            // only the first page.
            val deferred = (2..firstPage.totalPages).map { i ->
                async {
                    @Suppress("UNCHECKED_CAST")
                    apiService.fetchPageByName(userSlug, i) as ItemsWithPaging<Pair<*, TitleDetails>>
                }
            }
            // Later pages are awaited in order; only their items are de-duplicated
            val otherItems = deferred.flatMap { it.await().items }
            // First-page items are kept as they are, even if an equal TitleDetails appears in a
            // later page.
            kotlin.Result.success(firstItems + otherItems.distinctBy { it.second })
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * count is sent as the page argument and also caps the result. For example, count 5 with 8
     * returned items, 2 of them duplicates, gives 6 distinct items, trimmed to 5.
     */
    suspend fun fetchDistinctItems(user: TraktUser, count: Int): kotlin.Result<List<Pair<*, TitleDetails>>> =
        try {
            @Suppress("UNCHECKED_CAST")
            val allItems = apiService.fetchKeywords(
                slug = user.slug,
                page = count
            ) as List<Pair<*, TitleDetails>>
            kotlin.Result.success(allItems.distinctBy { it.second }.take(count))
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }

    /**
     * Wraps the seen status returned for this user and item, or the exception if the lookup
     * throws.
     */
    suspend fun submitItem(itemRef: ItemRef, user: TraktUser): kotlin.Result<SeenStatus> =
        try {
            val seenStatus = apiService.getUserSeenStatus(user.slug, itemRef)
            kotlin.Result.success(seenStatus)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }

    /**
     * Fetches the whole list on every call. A Failure is rethrown as its exception instead of
     * being mapped to a status.
     */
    suspend fun isInWatchlist(itemRef: ItemRef, user: TraktUser): WatchlistStatus {
        return when (val result = getWatchlistEntries(user)) {
            is ListResult.Success -> {
                if (result.watchlist.any { it.traktId == itemRef })
                    WatchlistStatus.IN_WATCHLIST
                else
                    WatchlistStatus.NOT_IN_WATCHLIST
            }
            is ListResult.Failure -> throw result.error
        }
    }
}
