/*
 * Turns the API service and the auth repository's token and slug into suspend calls and listener
 * jobs for reading and changing a user's lists. Suspend reads catch every exception into a
 * kotlin.Result failure or the app's Result.Error, and methods returning Result give back Loading
 * without calling the API when the token or slug they need is absent. A lazily created StateFlow
 * holds the loaded lists. syncLists and refreshHistory reload it in the background after they
 * succeed, and getStatus reloads it when it holds an Error. Write methods run on MainScope, report
 * through listeners and stamp lastSyncLiveData with the current time.
 */
package app.trakt

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.auth.BearerStringPairCall
import app.auth.TraktApiService
import app.auth.addItemCoroutine
import app.auth.addToListCoroutine
import app.model.MediaItem
import app.model.CustomList
import app.model.Medium
import app.lorlavo.support.ListCallback
import app.lorlavo.support.Result
import app.lorlavo.support.SyncListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import movies.id.ItemRef
import retrofit2.Response
import oauth.OAuthToken
import java.time.ZonedDateTime

class TraktSyncRepository(
    private val store: TraktAuthRepository,
    private val apiService: TraktApiService
) {
    /**
     * addItems, removeItems and createList set this from MainScope, which runs on the main thread
     * as LiveData's setValue requires.
     */
    private val _lastSyncLiveData = MutableLiveData<ZonedDateTime>()
    val lastSyncLiveData: LiveData<ZonedDateTime>
        get() = _lastSyncLiveData

    private val scope = MainScope()
    /**
     * Runs the status collector and the background list reloads, apart from the listener jobs on
     * scope.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /* ---------------- Status ---------------- */

    // Follows the auth state: reloads the lists while signed in, otherwise resets the status.
    private val statusFlow: MutableStateFlow<Result<List<CustomList>>?> by lazy {
        // The collector keeps running for the life of ioScope. It writes into the flow returned
        // below once the lazy value exists (its read waits for it), so the first read of
        // statusFlow starts auth tracking.
        ioScope.launch {
            // fetchLists turns its own exceptions into Result.Error, so a failed load is stored in
            // the flow and the collector keeps handling later auth states.
            store.getAuthStateFlow().collect { auth ->
                if (auth is TraktAuthRepository.AuthState.Integrated) {
                    statusFlow.value = fetchLists(auth.accessToken)
                } else {
                    statusFlow.value = Result.Loading()
                }
            }
        }
        // Null means no auth state has been handled yet, so early readers of getStatus see null
        // before Loading or a result.
        MutableStateFlow<Result<List<CustomList>>?>(null)
    }

    suspend fun fetchListItems(
        userSlug: String,
        listSlug: String
    ): kotlin.Result<List<Medium>> = try {
        // The stored token is passed as read, with no null check and no Loading fallback.
        kotlin.Result.success(apiService.getListItems(userSlug, listSlug, store.getAccessToken()))
    } catch (e: Exception) {
        kotlin.Result.failure(e)
    }

    suspend fun fetchAccountLists(): kotlin.Result<List<CustomList>> =
        try {
            kotlin.Result.success(apiService.fetchConfig() as List<CustomList>)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }

    suspend fun syncLists(userSlug: String, listSlug: String): Result<Unit> {
        // Loading here means no stored token, and no request is made.
        val token = store.getAccessToken() ?: return Result.Loading()

        try {
            apiService.addItemCoroutine(userSlug, listSlug, token)
        } catch (e: Exception) {
            return Result.Error(e)
        }

        // The reload is not awaited, so Success returns before the status flow holds the refreshed
        // lists.
        ioScope.launch {
            statusFlow.value = fetchLists(token)
        }

        return Result.Success(Unit)
    }

    suspend fun refreshHistory(userSlug: String, listSlug: String): Result<Unit> {
        val token = store.getAccessToken() ?: return Result.Loading()

        try {
            // The call object is built and invoked at once; any exception it throws becomes
            // Result.Error and skips the reload.
            BearerStringPairCall(apiService, userSlug, listSlug, token)()
        } catch (e: Exception) {
            return Result.Error(e)
        }
        ioScope.launch {
            statusFlow.value = fetchLists(token)
        }

        return Result.Success(Unit)
    }

    /**
     * Only an Error value with a stored token triggers a retry. The same flow instance is returned
     * either way, so collectors see the retry result when it arrives.
     */
    fun getStatus(): StateFlow<Result<List<CustomList>>?> {
        if (statusFlow.value is Result.Error) {
            store.getAccessToken()?.let { token ->
                ioScope.launch {
                    statusFlow.value = fetchLists(token)
                }
            }
        }
        return statusFlow
    }

    // Loads the first page, then the remaining pages in parallel, and drops duplicate ids.
    private suspend fun fetchLists(token: OAuthToken) = try {
        // If any page request fails, coroutineScope cancels the other page requests and rethrows,
        // and the catch below turns that into Result.Error.
        coroutineScope {
            val first = apiService.getUserLists(1, token)
            val all = first.items.toMutableList()

            // With totalPages 3, pages 2 and 3 are fetched concurrently; with totalPages 1 the
            // range 2..1 is empty and only the first page is used.
            val deferreds = (2..first.totalPages).map { page ->
                async { apiService.getUserLists(page, token) }
            }

            // Awaiting in list order keeps items in page order whichever request finishes first,
            // so distinctBy keeps an id's first occurrence from the earliest page.
            deferreds.forEach {
                all.addAll(it.await().items)
            }

            Result.Success(
                all.distinctBy { watchlist -> watchlist.id }.toList()
            )

        }
    } catch (e: Exception) {
        Result.Error(e)
    }

    suspend fun syncLastActivity(activityType: String): Result<Unit> {
        val token = store.getAccessToken()
        val slug = store.getSlug()
        // Both the token and the slug are required; if either is missing, Loading is returned
        // without a request.
        if (token == null || slug == null) return Result.Loading()
        try {
            apiService.fetchTrendingSearch(slug, activityType, token)
            // The timestamp moves only when the request returns without throwing.
            _lastSyncLiveData.value = ZonedDateTime.now()
            return Result.Success(Unit)
        } catch (e: Exception) {
            return Result.Error(e)
        }
    }

    suspend fun fetchRatings(
        ratingType: String,
        userSlug: String
    ): kotlin.Result<List<CustomList>> {
        return try {
            kotlin.Result.success(apiService.searchPeople(ratingType, userSlug, store.getAccessToken()) as List<CustomList>)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    suspend fun fetchItemById(movieId: Int): kotlin.Result<CustomList> {
        val token = store.getAccessToken()
        return try {
            // The numeric id is sent as a string, and a null response throws here, which becomes a
            // failure.
            kotlin.Result.success(apiService.getListDetails(movieId.toString())!!)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    suspend fun fetchListNames(): Result<List<CustomList>> {
        val slug = store.getSlug()
        val token = store.getAccessToken()
        // Same Loading rule as syncLastActivity, based on the stored slug and token.
        if (slug == null || token == null) return Result.Loading()
        return try {
            val items = apiService.getUserLists(slug, token)
            Result.Success(items)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /**
     * Uses the token the caller passes instead of the stored one.
     */
    suspend fun fetchUserLists(userSlug: String, accessToken: OAuthToken): kotlin.Result<List<CustomList>> {
        return try {
            kotlin.Result.success(apiService.getUserLists(userSlug, accessToken))
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    suspend fun fetchListItemsPage(
        userSlug: String,
        listId: Int
    ): kotlin.Result<List<Medium>> {
        return try {
            // Uses the same endpoint as fetchListItems, with the numeric list id sent as the slug
            // string.
            kotlin.Result.success(apiService.getListItems(userSlug, listId.toString(), store.getAccessToken()))
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    suspend fun fetchListItemsByName(userSlug: String, listName: String): kotlin.Result<List<Medium>> {
        return try {
            kotlin.Result.success(apiService.searchCollections(userSlug, listName, store.getAccessToken()) as List<Medium>)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * Each id is wrapped in a MediaItem. On success the timestamp is set before onSuccess runs,
     * and any exception goes to onError. The returned Job lets the caller cancel the request.
     */
    fun addItems(
        accessToken: OAuthToken,
        userSlug: String,
        listId: Int,
        traktIds: List<Int>,
        listener: SyncListener
    ): Job = scope.launch {
        try {
            apiService.updateList(userSlug, listId, traktIds.map { MediaItem(it) }, accessToken)
            _lastSyncLiveData.value = ZonedDateTime.now()
            listener.onSuccess()
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    fun removeItems(
        accessToken: OAuthToken,
        userSlug: String,
        listId: Int,
        traktIds: List<Int>,
        listener: SyncListener
    ): Job = scope.launch {
        try {
            // Each id is wrapped in an ItemRef. Reporting follows addItems: timestamp, then
            // onSuccess, or onError on any exception.
            apiService.addToListCoroutine(userSlug, listId, traktIds.map { ItemRef(it) }, accessToken)
            _lastSyncLiveData.value = ZonedDateTime.now()
            listener.onSuccess()
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    fun createList(
        accessToken: OAuthToken,
        userSlug: String,
        listName: String,
        listDescription: String,
        privacy: String,
        allowComments: Boolean,
        allowRecommendations: Boolean,
        listener: ListCallback<Int>
    ): Job = scope.launch {
        try {
            @Suppress("UNCHECKED_CAST")
            val newListId = (apiService.fetchWithOptions(
                userSlug,
                listName,
                listDescription,
                privacy,
                allowComments,
                allowRecommendations,
                accessToken
            ) as Response<CustomList>).body()!!.id
            // The new list's id comes from the response body, and a missing body makes the !!
            // above throw into onError. Here onSuccess runs before the timestamp is updated.
            listener.onSuccess(newListId)
            _lastSyncLiveData.value = ZonedDateTime.now()
        } catch (e: Exception) {
            listener.onError(e)
        }
    }
}
