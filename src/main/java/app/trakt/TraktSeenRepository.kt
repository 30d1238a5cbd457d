/*
 * Keeps the signed-in user's Trakt watch history in sync: it caches the set of seen movie IDs,
 * exposes their count as LiveData and the time of the last change as a StateFlow. Suspend methods
 * fetch an access token first and wrap callback-based helpers with suspendCoroutine. The helpers
 * go through loadSeenIds, which fetches the ID set only when the cache is empty. Writes to history
 * drop the cache and update the last-seen time, and an init-time collector resets that time
 * whenever the auth state changes.
 */
package app.trakt

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.auth.TraktApiService
import app.media.CountResponse
import app.model.MediaType
import app.model.SeenStatus
import app.model.TitleDetails
import app.lorlavo.support.ListCallback
import java.time.ZonedDateTime
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import movies.id.ItemRef
import oauth.OAuthToken

open class TraktSeenRepository(
    private val traktApiService: TraktApiService,
    private val traktStoreRepository: TraktAuthRepository,
    private val movieWatchlistRepository: WatchlistRepository,
    private val mainScope: CoroutineScope = MainScope(),
    private val defaultScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) {
    /**
     * Count of seen movies; null means unknown, as before any load or after clear.
     */
    private val seenCount = MutableLiveData<Int?>()
    @Volatile
    private var seenIds: Set<ItemRef>? =null
    val seenCountLiveData: LiveData<Int?> get() = seenCount

    /**
     * Writable only inside the module, so SeenStateCollector can set it; outside readers get the
     * read-only lastSeenFlow view.
     */
    internal val lastSeenTime = MutableStateFlow<ZonedDateTime?>(null)
    open val lastSeenFlow = lastSeenTime as StateFlow<ZonedDateTime?>

    open suspend fun addSeenItems(itemWithSeenTimes: List<Pair<ItemRef, ZonedDateTime>>): app.lorlavo.support.Result<CountResponse> {
        // With no access token the call reports Loading rather than an error.
        val token = traktStoreRepository.getAccessToken() ?: return app.lorlavo.support.Result.Loading()
        return try {
            val result = traktApiService.addMoviesToHistory(itemWithSeenTimes, token)
            // Dropping the cache makes the following loadSeenIds refetch; that fetch is launched
            // on the main scope with an empty callback and is not awaited, so Success is returned
            // before it ends.
            seenIds = null
            loadSeenIds(token, object: ListCallback<Set<ItemRef>> {
                override fun onSuccess(value: Set<ItemRef>) { }
                override fun onError(error: Exception) { }
            })
            lastSeenTime.value = ZonedDateTime.now()
            app.lorlavo.support.Result.Success(result)
        } catch (e: Exception) {
            app.lorlavo.support.Result.Error(e)
        }
    }

    open suspend fun refreshSeenIds(): app.lorlavo.support.Result<List<Pair<TitleDetails, ZonedDateTime>>> {
        val token = traktStoreRepository.getAccessToken() ?: return app.lorlavo.support.Result.Loading()
        return try {
            val items = fetchDistinctHistory(token)
            // The HashSet drops repeated IDs, so the count matches distinct movies.
            val ids = items.mapTo(HashSet()) { it.first.traktId }
            seenIds = ids
            val count = ids.size
            // Writing only on change spares LiveData observers a notification for an unchanged
            // count.
            if (seenCount.value != count) {
                seenCount.value = count
            }
            app.lorlavo.support.Result.Success(items)
        } catch (e: Exception) {
            app.lorlavo.support.Result.Error(e)
        }
    }

    open suspend fun getSeenStatus(token: OAuthToken, movie: TitleDetails): Result<SeenStatus> {
        return try {
            // A callback error resumes with an exception, which surfaces here and is turned into a
            // failure by the catch below; this method uses Kotlin's Result, not the app's own
            // Result type.
            Result.success(suspendCoroutine { continuation ->
                getSeenStatusAsync(movie, token, object : ListCallback<SeenStatus> {
                    override fun onSuccess(value: SeenStatus) {
                        continuation.resume(value)
                    }

                    override fun onError(error: Exception) {
                        continuation.resumeWithException(error)
                    }
                })
            })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * For a Trakt username, get the seen-status of a movie. The signed-in user's status is taken
     * from the cached seen list, any other user's status is requested from the API.
     *
     * @param username Username to look up
     * @param movie Movie to check
     */
    open suspend fun getSeenStatusForUser(username: String, movie: TitleDetails): Result<SeenStatus> {
        val token = traktStoreRepository.getAccessToken()
        // Only the signed-in user's status comes from the cached set, and only when a token
        // exists; any other username, or a missing token, queries the API for that user.
        return if (traktStoreRepository.getSlug() == username && token != null) {
            suspendCoroutine { continuation ->
                getSeenStatusAsync(movie, token, object : ListCallback<SeenStatus> {
                    override fun onSuccess(value: SeenStatus) {
                        continuation.resume(Result.success(value))
                    }

                    override fun onError(error: Exception) {
                        // Errors are resumed as failure values rather than thrown, so nothing
                        // escapes this branch.
                        continuation.resume(Result.failure(error))
                    }
                })
            }
        } else {
            try {
                Result.success(traktApiService.getUserSeenStatus(username, movie.traktId))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Marks a movie as seen by adding it to the user's history
     *
     * @param movie Movie to add
     * @param seenAt Time that the movie was seen
     */
    open suspend fun markAsSeen(movie: TitleDetails, seenAt: ZonedDateTime): app.lorlavo.support.Result<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return app.lorlavo.support.Result.Loading()
        // Callback errors come back as Error results rather than exceptions.
        return suspendCoroutine { continuation ->
            addSeenAfterLoad(movie, seenAt, token, object : SeenCallback {
                override fun onDone() {
                    continuation.resume(app.lorlavo.support.Result.Success(Unit))
                }

                override fun onError(error: Exception) {
                    continuation.resume(app.lorlavo.support.Result.Error(error))
                }
            })
        }
    }

    /**
     * Marks a movie as unseen by removing it from the user's history
     *
     * @param movie Movie to remove
     */
    open suspend fun removeFromSeen(movie: TitleDetails): app.lorlavo.support.Result<Unit> {
        val token = traktStoreRepository.getAccessToken()
        return if (token == null) {
            app.lorlavo.support.Result.Loading()
        } else {
            // Same bridge as markAsSeen: the callback's outcome becomes a Success or Error result.
            suspendCoroutine { continuation ->
                removeAfterLoad(movie, token, object : UnseenCallback {
                    override fun onDone() {
                        continuation.resume(app.lorlavo.support.Result.Success(Unit))
                    }

                    override fun onError(error: Exception) {
                        continuation.resume(app.lorlavo.support.Result.Error(error))
                    }
                })
            }
        }
    }

    /**
     * Clears the list of seen movies (if it was currently loaded), the seen count and the time of
     * the last change.
     */
    open fun clear() {
        seenIds = null
        seenCount.value = null
        lastSeenTime.value = null
    }

    /**
     * Removes a movie from the seen list
     *
     * @param movie Movie to remove
     */
    open fun removeFromSeenAsync(movie: TitleDetails) = defaultScope.launch {
        removeFromSeen(movie)
    }

    private fun loadSeenIds(
        token: OAuthToken,
        callback: ListCallback<Set<ItemRef>>
    ) {
        // The network fetch happens only when the cache is empty; otherwise the cached set is
        // handed back synchronously on the caller's thread. The fetch runs on the main scope,
        // where LiveData's value may be set directly.
        if (seenIds == null) mainScope.launch {
            try {
                val ids = traktApiService.getWatchedMovieIds(token)
                seenIds = ids
                seenCount.value = ids.size
                callback.onSuccess(ids)
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
        else callback.onSuccess(seenIds!!)
    }

    private suspend fun fetchDistinctHistory(token: OAuthToken): List<Pair<TitleDetails, ZonedDateTime>> {
        var history = traktApiService.getWatchedMovies(token)
        val existingWatched = HashSet<ItemRef>()
        val distinctHistory = mutableListOf<Pair<TitleDetails, ZonedDateTime>>()
        history.forEach { item: Pair<TitleDetails, ZonedDateTime> ->
            val title = item.first
            // add returns false for an ID already kept, so only the first entry per movie
            // survives; e.g. A at t1, B at t2, A at t3 yields A at t1 and B at t2.
            if (existingWatched.add(title.traktId)) {
                distinctHistory.add(item)
            }
        }
        return distinctHistory
    }

    /**
     * Resolves a single movie's status by passing the seen set through SeenStatusCallback.
     */
    private fun getSeenStatusAsync(
        movie: TitleDetails,
        token: OAuthToken,
        callback: ListCallback<SeenStatus>
    ) = loadSeenIds(token, SeenStatusCallback(movie, callback))

    private fun removeAfterLoad(movie: TitleDetails, token: OAuthToken, callback: UnseenCallback) {
        // The seen set is loaded first so the new count can be derived without a second fetch.
        loadSeenIds(token, object : ListCallback<Set<ItemRef>> {
            override fun onSuccess(value: Set<ItemRef>) {
                mainScope.launch {
                    try {
                        traktApiService.removeFromHistory(listOf(movie.traktId), token)
                        // Copying leaves the loaded set untouched; the count comes from the copy,
                        // e.g. 10 IDs with this movie present gives 9, and 10 without it stays 10.
                        val copyOfIds = HashSet(value)
                        copyOfIds.remove(movie.traktId)
                        // The cache is dropped so the next load refetches instead of reusing the
                        // set from before the removal.
                        seenIds = null
                        seenCount.value = copyOfIds.size
                        lastSeenTime.value = ZonedDateTime.now()
                        callback.onDone()
                    } catch (e: Exception) {
                        callback.onError(e)
                    }
                }
            }

            override fun onError(error: Exception) = callback.onError(error)
        })
    }

    private fun addSeenAfterLoad(
        movie: TitleDetails,
        seenAt: ZonedDateTime,
        token: OAuthToken,
        callback: SeenCallback
    ) {
        loadSeenIds(token, object : ListCallback<Set<ItemRef>> {
            override fun onSuccess(value: Set<ItemRef>) {
                mainScope.launch {
                    try {
                        // The API call comes first; if it throws, no local state changes and only
                        // onError runs.
                        traktApiService.addMoviesToHistory(listOf(Pair(movie.traktId, seenAt)), token)
                        seenIds = null
                        val copyOfIds = HashSet(value)
                        // Adding an ID already present keeps the size, e.g. 10 stays 10; a new ID
                        // makes it 11.
                        copyOfIds.add(movie.traktId)
                        seenCount.value = copyOfIds.size
                        lastSeenTime.value = ZonedDateTime.now()
                        movieWatchlistRepository.invalidateForMovie(movie)
                        callback.onDone()
                    } catch (e: Exception) {
                        callback.onError(e)
                    }
                }
            }

            override fun onError(error: Exception) = callback.onError(error)
        })
    }

    /**
     * Completion callbacks carry no value, only success or failure; SeenCallback below has the
     * same shape for additions.
     */
    interface UnseenCallback {
        fun onDone()
        fun onError(error: Exception)
    }

    interface SeenCallback {
        fun onDone()
        fun onError(error: Exception)
    }

    /**
     * Placed after all property initializers, so lastSeenTime exists before the collector writes
     * it. Collection runs on the default scope for as long as that scope lives, and each auth
     * state goes to SeenStateCollector.
     */
    init {
        defaultScope.launch {
            traktStoreRepository.getAuthStateFlow()
                .collect(SeenStateCollector(this@TraktSeenRepository))
        }
    }
}
