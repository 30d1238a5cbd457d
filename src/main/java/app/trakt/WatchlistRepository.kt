/*
 * Wraps a watchlist behind an in-memory cache and turns callback-based lookups and API calls into
 * suspend methods that return a Result. Reads go through fetchWatchlist, which either serves
 * cachedWatchlist or fetches the list on MainScope and publishes its size to watchlistData. Each
 * successful write calls invalidateCache, which clears the list, stamps lastUpdated and reloads at
 * once if the count has observers. With no access token, the suspend methods return Result.Loading
 * and the status check does nothing.
 */
package app.trakt

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.auth.TraktApiService
import app.auth.syncWatchlistCoroutine
import app.model.ImdbListEntry
import app.model.MediaType
import app.model.TitleDetails
import app.model.WatchlistStatus
import app.lorlavo.support.ListCallback
import app.model.Result
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import oauth.OAuthToken
import java.time.ZonedDateTime

class WatchlistRepository(
    private val traktStoreRepository: TraktAuthRepository,
    private val traktApiService: TraktApiService
) {

    /**
     * Coroutines launched here run on the main dispatcher, so fetchWatchlist and invalidateCache
     * can set LiveData values directly.
     */
    private val scope = MainScope()

    /**
     * Holds the size of the last fetched list and stays unset until the first fetch.
     */
    private val watchlistData = MutableLiveData<Int>()

    private val lastUpdated = MutableStateFlow<ZonedDateTime?>(null)

    /**
     * Null means the next fetchWatchlist goes to the network. It is volatile so that any thread
     * reading it sees the latest list or reset.
     */
    @Volatile private var cachedWatchlist: List<TitleDetails>? = null

    init {
        // NotIntegrated clears the timestamp, and every other auth state stamps the current time.
        traktStoreRepository.getAuthLiveData().observeForever { state ->
            when (state) {
                is TraktAuthRepository.AuthState.NotIntegrated -> lastUpdated.value = null
                else -> lastUpdated.value = ZonedDateTime.now()
            }
        }
    }

    suspend fun addMovie(movie: TitleDetails): Result {
        // Without a token, no call is made and the caller gets Loading instead of an error.
        val token = traktStoreRepository.getAccessToken() ?: return Result.Loading()

        // Each path through mutateWatchlist calls exactly one callback, so the continuation
        // resumes once.
        return suspendCoroutine { cont ->
            mutateWatchlist(movie, token, object : WatchlistCallback {
                override fun onSuccess() {
                    cont.resume(Result.Success(Unit))
                }

                override fun onError(error: Exception) {
                    cont.resume(Result.Error(error))
                }
            })
        }
    }

    suspend fun removeMovie(movie: TitleDetails): Result {
        val token = traktStoreRepository.getAccessToken() ?: return Result.Loading()
        return try {
            // Only a completed call reaches invalidateCache, so a thrown exception leaves the
            // cache unchanged.
            traktApiService.fetchBatch(listOf(movie.traktId), token)
            invalidateCache()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun addMovies(movieIds: List<String>): Result {
        val token = traktStoreRepository.getAccessToken() ?: return Result.Loading()
        return try {
            val pairs = movieIds.map { MediaType.MOVIE to it }
            // Each id becomes a MOVIE entry ranked by its position. For example, ["tt1","tt2"]
            // gives ranks 0 and 1.
            val response = traktApiService.syncWatchlistCoroutine(pairs.mapIndexed { rank, (type, imdbId) -> ImdbListEntry(imdbId, type, rank, null, null) }, token)
            invalidateCache()
            Result.Success(response)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun loadWatchlist(): Result {
        val token = traktStoreRepository.getAccessToken() ?: return Result.Loading()
        // On a cache hit this resumes at once; otherwise it resumes after the network fetch
        // finishes.
        return suspendCoroutine { cont ->
            fetchWatchlist(token, object : ListCallback<List<TitleDetails>> {
                override fun onSuccess(value: List<TitleDetails>) {
                    cont.resume(Result.Success(value))
                }

                override fun onError(error: Exception) {
                    cont.resume(Result.Error(error))
                }
            })
        }
    }

    fun checkWatchlistStatus(movie: TitleDetails, listener: ListCallback<WatchlistStatus>) {
        // With no token, the listener is never called.
        traktStoreRepository.getAccessToken()?.let { checkStatusAndNotify(movie, it, listener) }
    }

    private fun checkStatusAndNotify(
        movie: TitleDetails,
        token: OAuthToken,
        listener: ListCallback<WatchlistStatus>
    ) {
        fetchWatchlist(token, object : ListCallback<List<TitleDetails>> {
            override fun onSuccess(value: List<TitleDetails>) {
                // Membership uses TitleDetails equality against the cached or freshly fetched
                // list.
                val status = if (value.contains(movie)) {
                    WatchlistStatus.IN_WATCHLIST
                } else {
                    WatchlistStatus.NOT_IN_WATCHLIST
                }
                listener.onSuccess(status)
            }

            override fun onError(error: Exception) {
                listener.onError(error)
            }
        })
    }

    private fun mutateWatchlist(
        movie: TitleDetails,
        token: OAuthToken,
        callback: WatchlistCallback
    ) {
        // The list is loaded first so that a fetch error stops the write, and the loaded value
        // itself is not read.
        fetchWatchlist(token, object : ListCallback<List<TitleDetails>> {
            override fun onSuccess(value: List<TitleDetails>) {
                scope.launch {
                    try {
                        traktApiService.fetchWatchlist(listOf(movie.traktId), token)
                        invalidateCache()
                        callback.onSuccess()
                    } catch (e: Exception) {
                        callback.onError(e)
                    }
                }
            }

            override fun onError(error: Exception) {
                callback.onError(error)
            }
        })
    }

    // Serves the cached watchlist if present, otherwise fetches it and caches the result.
    private fun fetchWatchlist(token: OAuthToken, callback: ListCallback<List<TitleDetails>>) {
        val cached = cachedWatchlist
        if (cached == null) {
            scope.launch {
                try {
                    // Entries without a movie are dropped, so the cache and the count hold movies
                    // only.
                    val fresh = traktApiService.getWatchlist(token).mapNotNull { it.movie }
                    cachedWatchlist = fresh
                    watchlistData.value = fresh.size
                    callback.onSuccess(fresh)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        } else {
            // On a hit, the callback runs synchronously on the caller's thread before this method
            // returns.
            callback.onSuccess(cached)
        }
    }

    // Drops the cache and reloads right away when someone is observing the count.
    private fun invalidateCache() {
        cachedWatchlist = null
        lastUpdated.value = ZonedDateTime.now()
        if (watchlistData.hasActiveObservers()) {
            // The reload refills cachedWatchlist and pushes the new count to observers.
            scope.launch { loadWatchlist() }
        }
    }

    fun getWatchlistData(): LiveData<Int> = watchlistData

    /**
     * This must run on the main thread because it sets the LiveData value directly.
     */
    fun clear() {
        cachedWatchlist = null
        lastUpdated.value = null
        watchlistData.value = null
    }

    /**
     * The Result is discarded, and callers get only the Job.
     */
    fun addMovieAsync(movie: TitleDetails) = scope.launch {
        addMovie(movie)
    }

    /** Fire-and-forget removeMovie, for removals that outlive their screen. */
    fun scheduleRemoveFromWatchlist(movie: TitleDetails) = scope.launch {
        removeMovie(movie)
    }

    /**
     * This drops the whole cached list, not just this title.
     */
    fun invalidateForMovie(movie: TitleDetails) {
        invalidateCache()
    }

    /**
     * The value is null while not integrated or after clear; otherwise it holds the time of the
     * last auth change or write.
     */
    fun getLastUpdated(): StateFlow<ZonedDateTime?> = lastUpdated

    private interface WatchlistCallback {
        fun onSuccess()
        fun onError(error: Exception)
    }
}
