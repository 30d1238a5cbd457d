/*
 * Keeps a cached copy of the user's Trakt movie ratings and pushes rating changes through
 * TraktApiService, returning each outcome as a TraktResult. Network work needs an access token
 * from TraktAuthRepository; without one, calls return Loading instead. Reads fill cachedRatings
 * from getMovieRatings, and each successful write clears it through onSyncComplete so that the
 * next read fetches again. lastSyncFlow holds a timestamp that is set when auth becomes Integrated
 * and after each successful write, and it is cleared for any other auth state.
 */
package app.trakt

import android.util.SparseIntArray
import app.auth.BearerListBodyCall
import app.auth.TraktApiService
import app.auth.syncWatchlistCoroutine
import app.auth.updateListCoroutine
import app.media.CountResponse
import app.model.ImdbListEntry
import app.model.MovieMetadata
import app.model.TitleDetails
import app.lorlavo.support.Result as TraktResult
import java.time.ZonedDateTime
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import movies.id.ItemRef
import retrofit2.Response

class RatingsSyncRepository(
    private val traktStoreRepository: TraktAuthRepository,
    private val traktApiService: TraktApiService,
) {

    /**
     * Runs the auth-state collector on the main dispatcher for as long as this scope lives.
     */
    private val scope = MainScope()

    /**
     * Emits the time of the last change to the ratings, or null while not integrated.
     */
    private val _lastSyncFlow = MutableStateFlow<ZonedDateTime?>(null)
    val lastSyncFlow: StateFlow<ZonedDateTime?> = _lastSyncFlow

    init {
        // Follow the auth state: integrating stamps the current time, anything else clears it.
    scope.launch {
            traktStoreRepository.getAuthStateFlow().collect { state ->
                if (state is TraktAuthRepository.AuthState.Integrated) {
                    _lastSyncFlow.value = ZonedDateTime.now()
                } else {
                    _lastSyncFlow.value = null
                }
            }
        }
    }

    /**
     * Volatile makes a set or cleared cache visible across threads; overlapping loads may each
     * fetch, and the last assignment wins.
     */
    @Volatile
    private var cachedRatings: RatingsData? = null

    fun invalidateCache() {
        cachedRatings = null
    }

    /**
     * Returns cached ratings without touching the network; otherwise it fetches, builds and caches
     * RatingsData, and a thrown exception becomes Error with nothing cached.
     */
    suspend fun loadRatings(): TraktResult<SparseIntArray> = cachedRatings?.let { TraktResult.Success(it.ratings) } ?: when (val at = traktStoreRepository.getAccessToken()) {
        null -> TraktResult.Loading() // not authenticated yet
        else -> try {
            buildRatings(traktApiService.getMovieRatings("movies", at).ratings).also { cachedRatings = it }.let { TraktResult.Success(it.ratings) }
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    suspend fun getRatedImdbIds(): TraktResult<Set<String>> = if (traktStoreRepository.getAccessToken() == null) {
        TraktResult.Loading() // not authenticated
    } else {
        // After loading, the set is read back from cachedRatings; if invalidateCache ran in
        // between, Loading is returned instead.
        cachedRatings?.let { TraktResult.Success(it.imdbIds) } ?: (loadRatings().let {
            when (it) {
                is TraktResult.Success -> cachedRatings?.let<RatingsData, TraktResult<Set<String>>> { data: RatingsData ->
                    TraktResult.Success(
                        data.imdbIds
                    )
                } ?: TraktResult.Loading()
                is TraktResult.Error -> TraktResult.Error(it.error)
                else -> TraktResult.Loading()
            }
        })
    }

    /**
     * SparseIntArray.get returns 0 for a missing key, so an unrated item comes back as Success(0),
     * not as an error.
     */
    suspend fun getRating(item: ItemRef): TraktResult<Int> = cachedRatings?.let { TraktResult.Success(it.ratings[item.id]) } ?: (loadRatings().let {
        when (it) {
            is TraktResult.Success -> TraktResult.Success(it.result[item.id])
            is TraktResult.Error -> TraktResult.Error(it.error)
            else -> TraktResult.Loading()
        }
    })

    suspend fun submitRating(
        details: TitleDetails,
        rating: Int
    ): TraktResult<Unit> = when (val token = traktStoreRepository.getAccessToken()) {
        null -> TraktResult.Loading()
        else -> try {
            // A rating of 0 goes through BearerListBodyCall with only the Trakt id, instead of an
            // id and rating pair.
            if (rating != 0) {
                traktApiService.updateListCoroutine(listOf(details.traktId to rating), token)
            } else {
                BearerListBodyCall(traktApiService, listOf(details.traktId), token)()
            }
            // Reached only if the call did not throw, so a failed write leaves the cache and the
            // timestamp as they were.
            onSyncComplete()
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /**
     * A null response body throws at the !! inside the try, which yields Error and skips
     * onSyncComplete.
     */
    suspend fun addRatings(
        list: List<ImdbListEntry>
    ): TraktResult<CountResponse> = when (val token = traktStoreRepository.getAccessToken()) {
        null -> TraktResult.Loading()
        else -> try {
            (traktApiService.syncWatchlistCoroutine(list, token) as Response<CountResponse>).body()!!.also { onSyncComplete() }.let { TraktResult.Success(it) }
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /**
     * Clears the cache so that the next read fetches fresh data, and stamps the current time on
     * lastSyncFlow.
     */
    private fun onSyncComplete() {
        cachedRatings = null
        _lastSyncFlow.value = ZonedDateTime.now()
    }

    suspend fun removeRatings(
        list: List<ItemRef>
    ): TraktResult<Unit> = when (val token = traktStoreRepository.getAccessToken()) {
        null -> TraktResult.Loading()
        else -> try {
            BearerListBodyCall(traktApiService, list, token)()
            onSyncComplete()
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /**
     * Builds both lookups in one pass; a repeated traktId keeps its last rating, and repeated IMDb
     * ids collapse into one entry of the set.
     */
    private fun buildRatings(list: List<Pair<MovieMetadata, Int>>): RatingsData {
        val ratings = SparseIntArray(list.size)
        val imdbIds = HashSet<String>(list.size)
        for ((meta, rating) in list) {
            ratings.put(meta.traktId, rating)
            imdbIds.add(meta.imdbId)
        }
        return RatingsData(ratings, imdbIds)
    }

    private data class RatingsData(
        val ratings: SparseIntArray,
        val imdbIds: kotlin.collections.Set<String>,
    )

}
