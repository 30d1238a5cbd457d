/*
 * Wraps a Trakt API service and an auth repository so that screens can read and change a user's
 * Trakt shows, movies, episodes, watchlist, history and ratings. Nearly every suspend method
 * follows one path: it looks up the access token, makes one service call, and wraps the outcome in
 * a TraktResult. Several of these methods also stamp progressLive or lastSyncedLive with the
 * current time. Auth changes clear cached counts and reload two derived states: episode ratings in
 * resultsLive and a per-show map in progressState. Background loads and fire-and-forget calls run
 * in a scope owned by the instance, on Dispatchers.Default.
 */
package app.trakt

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.auth.TraktApiService
import app.auth.removeFromListCoroutine
import app.auth.updateListCoroutine
import app.model.Medium
import app.model.Movie
import app.model.SeenStatus as MovieWatchedProgress
import app.model.MovieMetadata as RatedMovie
import app.model.ShowIds as RatedShow
import app.model.Season
import app.model.Show
import app.model.ShowWatchedProgress
import app.media.HistoryTraktShow as WatchedShowItem
import app.model.WatchlistStatus
import app.trakt2.MediaIdentifier
import app.lorlavo.support.Result as TraktResult
import app.lorlavo.support.map
import app.lorlavo.support.toResult as toTraktResult
import app.lorlavo.support.valueOr
import app.media.CountResponse
import app.auth.ShowListRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import movies.id.MovieKey
import movies.id.ShowKey
import java.time.ZonedDateTime

/**
 * A missing token makes a method return TraktResult.Loading rather than an error, so Loading here
 * also means "not signed in". Exceptions from the service call are caught and returned as
 * TraktResult.Error instead of being thrown.
 */
open class TraktShowViewModel(
    private val traktApiService: TraktApiService,
    private val traktStoreRepository: TraktAuthRepository,
) {

    /**
     * Code inside blocks launched here runs off the main thread, which is why those blocks post
     * LiveData values instead of setting them.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Watchlist show count; null means unknown, either after a NotIntegrated auth state or after a
     * watchlist change or a failed fetch.
     */
    private val watchlistLive = MediatorLiveData<Int?>()
    /**
     * Watched-show count set by fetchWatchedShows; null after a NotIntegrated auth state.
     */
    private val historyLive = MediatorLiveData<Int?>()
    /**
     * Time of the last write action; it is also a source of lastSyncedLive, so each stamp here
     * advances that too.
     */
    private val progressLive = MediatorLiveData<ZonedDateTime>()
    private val lastSyncedLive = MediatorLiveData<ZonedDateTime>()
    /**
     * Episode ratings keyed by the episode's Trakt id, exposed as historyLiveData.
     */
    private val resultsLive = MediatorLiveData<TraktResult<Map<MovieKey, Int>>>()
    /**
     * The latest loadEpisodeProgress job, kept so that the next load can cancel it.
     */
    private var episodeProgressJob: Job? = null
    /**
     * Setting any value re-runs loadEpisodeProgress through resultsLive; syncSeasonEpisodes does
     * this after a rating succeeds.
     */
    val refreshSignal = MutableLiveData<Unit>()
    /**
     * Starts as an empty Success, so collectors have a value before the first load finishes.
     */
    private val progressState = MutableStateFlow<TraktResult<Map<ShowKey, Int>>>(TraktResult.Success(emptyMap()))

    init {
        // 订用登录状态观察
        watchlistLive.addSource(traktStoreRepository.getAuthLiveData()) {
            // Only NotIntegrated clears the count; other auth states leave the cached value as it
            // is.
            if (it is TraktAuthRepository.AuthState.NotIntegrated) {
                watchlistLive.value = null
            }
        }
        historyLive.addSource(traktStoreRepository.getAuthLiveData()) {
            if (it is TraktAuthRepository.AuthState.NotIntegrated) {
                historyLive.value = null
            }
        }
        progressLive.addSource(traktStoreRepository.getAuthLiveData()) {
            // Any auth emission stamps the time, whatever its state.
            progressLive.value = ZonedDateTime.now()
        }
        lastSyncedLive.addSource(traktStoreRepository.getAuthLiveData()) {
            lastSyncedLive.value = ZonedDateTime.now()
        }
        // Chains the two timestamps. MediatorLiveData only listens to its sources while it has
        // active observers, so this chain, and the loads below, run only while someone observes
        // them.
        lastSyncedLive.addSource(progressLive) {
            lastSyncedLive.value = ZonedDateTime.now()
        }
        // resultsLive has two triggers, an auth change or refreshSignal. Both start a fresh
        // loadEpisodeProgress job, and an earlier job still running is cancelled, so the latest
        // load sets the value.
        resultsLive.addSource(traktStoreRepository.getAuthLiveData()) {
            loadEpisodeProgress()
        }
        resultsLive.addSource(refreshSignal) {
            loadEpisodeProgress()
        }
        // Each auth-flow emission launches its own loadProgressState job. These jobs are not
        // tracked or cancelled, so whichever finishes last sets progressState.
        scope.launch {
            traktStoreRepository.getAuthStateFlow().collect {
                loadProgressState()
            }
        }
    }

    /**
     * Adds one (id, time) pair to the history, then stamps progressLive.
     */
    open suspend fun pushWatchedShows(movie: Medium, time: ZonedDateTime): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            traktApiService.addMoviesToHistory(listOf(movie.traktId to time), token)
            // The inner try guards only the progressLive write. If that write fails, Error is
            // returned even though the history post has already gone through.
            try {
                progressLive.value = ZonedDateTime.now()
                TraktResult.Success(Unit)
            } catch (e: Exception) {
                TraktResult.Error(e)
            }
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /**
     * The predicate keeps every season except number 0. For seasons 0, 1 and 2 that have unwatched
     * episodes, only seasons 1 and 2 are posted.
     */
    open suspend fun fetchEpisodesProgress(show: Show, time: ZonedDateTime): TraktResult<CountResponse> {
        return postUnwatchedEpisodes(ShowKey(show.traktId.id)) { showWatchedProgress ->
            buildEpisodeMap(showWatchedProgress, time) { it != 0 }
        }
    }

    /**
     * Shared by fetchEpisodesProgress and fetchSeasonEpisodesProgress: it fetches the show's
     * progress, lets the caller's lambda choose the episodes, and posts them as watched.
     */
    private suspend fun postUnwatchedEpisodes(
        showKey: ShowKey,
        buildEpisodes: (ShowWatchedProgress) -> Map<Int, List<Pair<Int, ZonedDateTime>>>
    ): TraktResult<CountResponse> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        // The cast sits inside runCatching, so a wrong response type also comes back as Error;
        // getOrElse returns from the whole method.
        val progress = runCatching { traktApiService.fetchShowWatchedProgress(MovieKey(showKey.id), token, false) as ShowWatchedProgress }
            .getOrElse { return TraktResult.Error(it) }
        val episodes = buildEpisodes(progress)
        // Only a map with no seasons skips the request. A matched season whose episodes are all
        // complete still adds an entry with an empty list, so {1: []} is not empty and is still
        // posted.
        if (episodes.isEmpty()) {
            return TraktResult.Success(CountResponse(0))
        }
        return try {
            val response = traktApiService.postWatchedEpisodes(showKey, episodes, token)
            progressLive.value = ZonedDateTime.now()
            TraktResult.Success(response)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    open suspend fun syncWatchlist(list: List<Show>): TraktResult<CountResponse> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // Sends the Trakt ids of every show in the list in one request.
            val response = traktApiService.postWatchlist(ShowListRequest(list.map { it.traktId }), token)
            progressLive.value = ZonedDateTime.now()
            // A successful watchlist post clears the cached count to null, so observers see it as
            // unknown until fetchWatchlistShows sets it again.
            watchlistLive.value = null
            TraktResult.Success(response)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    suspend fun syncMovie(movie: Movie): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // Stamps lastSyncedLive directly, not progressLive, after the call succeeds.
            traktApiService.fetchMany(listOf(movie.traktId), token)
            lastSyncedLive.value = ZonedDateTime.now()
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    suspend fun syncShow(show: Show): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // Same shape as syncMovie, using the show's Trakt id.
            traktApiService.fetchMany(listOf(show.traktId), token)
            lastSyncedLive.value = ZonedDateTime.now()
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    // 按季收集未看完的剧集
    private fun buildEpisodeMap(
        progress: ShowWatchedProgress,
        time: ZonedDateTime,
        matches: (Int) -> Boolean
    ): HashMap<Int, List<Pair<Int, ZonedDateTime>>> {
        // Every unfinished episode gets the same timestamp. For season 1 with episode 1 done and
        // episodes 2 and 3 not, at time T, the map becomes {1: [(2, T), (3, T)]}.
        val seasonsMap = HashMap<Int, List<Pair<Int, ZonedDateTime>>>()
        progress.seasonsWatchedProgress.forEach { season ->
            if (matches(season.seasonNumber)) {
                val episodes = mutableListOf<Pair<Int, ZonedDateTime>>()
                // The list goes into the map before it is filled; the map holds the same list, so
                // later adds appear in it.
                seasonsMap[season.seasonNumber] = episodes
                season.episodesWatchedProgress.forEach { episode ->
                    if (!episode.completed) {
                        episodes.add(episode.number to time)
                    }
                }
            }
        }
        return seasonsMap
    }

    open suspend fun syncWatchedShows(list: List<Show>): TraktResult<CountResponse> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // On success this stamps lastSyncedLive, not progressLive.
            val response = traktApiService.postWatchedShows(list, token)
            lastSyncedLive.value = ZonedDateTime.now()
            TraktResult.Success(response)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    open suspend fun fetchWatchlistSummary(): TraktResult<List<Pair<RatedMovie, Int>>> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // Returns the rating pairs for the "movies" type as they come; no LiveData is touched.
            val response = traktApiService.getMovieRatings("movies", token).ratings
            TraktResult.Success(response)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /** The movies, shows and episodes on the user's watchlist. */
    open suspend fun fetchCollectionList(): TraktResult<List<Medium>> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // mapNotNull drops every item whose toModel returns null.
            TraktResult.Success(traktApiService.getWatchlist(token).mapNotNull { it.toModel() })
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /**
     * Backed by resultsLive, the episode-rating map filled by loadEpisodeProgress.
     */
    open val historyLiveData: LiveData<TraktResult<Map<MovieKey, Int>>> get() = resultsLive
    open val lastSyncedTime: LiveData<ZonedDateTime> get() = lastSyncedLive
    open val progressTime: LiveData<ZonedDateTime> get() = progressLive

    open suspend fun fetchWatchedShows(): TraktResult<List<WatchedShowItem>> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            val response = traktApiService.getWatchedShows(token)
            // Updated only on success; an Error leaves the previous count in place, unlike
            // fetchWatchlistShows.
            historyLive.value = response.size
            TraktResult.Success(response)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    open suspend fun fetchShowProgress(movie: Movie): TraktResult<MovieWatchedProgress> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // Returns the movie's status as it comes, with no side effects.
            val response = traktApiService.getMovieStatus(movie.traktId, token)
            TraktResult.Success(response)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    open suspend fun fetchProgressState(): TraktResult<List<Pair<RatedShow, Int>>> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // Returns the raw pairs; loadProgressState makes the same call but keys the result by
            // ShowKey into progressState.
            TraktResult.Success(traktApiService.getWatchlistSummary(token))
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    open suspend fun fetchWatchlistShows(): TraktResult<List<Show>> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        val result: TraktResult<List<Show>> = try {
            @Suppress("UNCHECKED_CAST")
            TraktResult.Success(traktApiService.fetchWatchlistShows(token) as List<Show>)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
        // On Error or Loading the watchlist count becomes null instead of keeping the old value.
        watchlistLive.value = result.map { it.size }.valueOr(null)
        return result
    }

    open val historyCount: LiveData<Int?> get() = historyLive
    open val progressStateFlow: StateFlow<TraktResult<Map<ShowKey, Int>>> get() = progressState

    suspend fun checkShowInWatchlist(movie: Medium): TraktResult<WatchlistStatus> {
        val watchlist = fetchCollectionList()
        if (watchlist is TraktResult.Success) {
            // Membership depends on Medium equality through contains.
            val isPresent = watchlist.result.contains(movie)
            return TraktResult.Success(if (isPresent) WatchlistStatus.IN_WATCHLIST else WatchlistStatus.NOT_IN_WATCHLIST)
        }
        // Reached only for Error or Loading. Because of generic erasure, the unchecked cast does
        // not fail at runtime.
        return watchlist as TraktResult<WatchlistStatus>
    }

    suspend fun checkMovieInWatchlist(show: Show): TraktResult<WatchlistStatus> {
        // Uses fetchWatchlistShows, so each check also refreshes watchlistCount as a side effect.
        val watchlist = fetchWatchlistShows()
        if (watchlist is TraktResult.Success) {
            val isPresent = watchlist.result.contains(show)
            return TraktResult.Success(if (isPresent) WatchlistStatus.IN_WATCHLIST else WatchlistStatus.NOT_IN_WATCHLIST)
        }
        return watchlist as TraktResult<WatchlistStatus>
    }

    /** Rates a movie or an episode; the ratings reload after. */
    open suspend fun syncSeasonEpisodes(
        movie: Medium,
        rating: Int
    ): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        val result = try {
            traktApiService.updateListCoroutine(listOf(movie.traktId to rating), token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure<Unit>(e)
        }
        // Only a successful rating fires refreshSignal, which reloads the episode ratings while
        // resultsLive is observed.
        if (result.isSuccess) {
            refreshSignal.value = Unit
        }
        // Converts the Kotlin Result into a TraktResult.
        return result.toTraktResult()
    }

    open suspend fun syncSeasonEpisodesFor(show: Show, season: Int): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        val result = try {
            // A season above 0 posts the pair, for example (id, 2). A season of 0 or less calls
            // fetchHistory for the whole show.
            if (season > 0) {
                traktApiService.postSeasonEpisodes(listOf(show.traktId to season), token)
            } else {
                traktApiService.fetchHistory(listOf(show.traktId), token)
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure<Unit>(e)
        }
        if (result.isSuccess) {
            // On success this reloads progressState in the background; the method does not wait
            // for that load.
            loadProgressState()
        }
        return result.toTraktResult()
    }

    open val watchlistCount: LiveData<Int?> get() = watchlistLive

    /** Takes a movie or an episode off the watchlist. */
    suspend fun refreshShowWatchedState(movie: Medium): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            traktApiService.fetchBatch(listOf(movie.traktId), token)
            // Stamps progressLive after the call succeeds.
            progressLive.value = ZonedDateTime.now()
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    open suspend fun refreshShowWatchedStateFor(show: Show): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            traktApiService.fetchHistory(listOf(show.traktId), token)
            // Posts instead of setting, because refreshShowWatchedStateAsync calls this method
            // from the Default scope.
            progressLive.postValue(ZonedDateTime.now())
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /**
     * The TraktResult is discarded; the returned Job only lets the caller cancel or join the work.
     */
    open fun refreshShowWatchedStateAsync(show: Show): Job {
        return scope.launch {
            refreshShowWatchedStateFor(show)
        }
    }

    /** Takes a movie or an episode out of the watch history. */
    suspend fun refreshShowCollection(movie: Medium): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            traktApiService.removeFromListCoroutine(listOf(movie.traktId), token)
            // Stamps progressLive after the removal succeeds.
            progressLive.value = ZonedDateTime.now()
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    open suspend fun refreshShowCollectionFor(show: Show): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            traktApiService.fetchByList(listOf(show.traktId), token)
            // Posts to lastSyncedLive, because refreshShowCollectionAsync runs this method off the
            // main thread.
            lastSyncedLive.postValue(ZonedDateTime.now())
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /**
     * Fire-and-forget form of refreshShowCollectionFor; its result is dropped.
     */
    open fun refreshShowCollectionAsync(show: Show): Job {
        return scope.launch {
            refreshShowCollectionFor(show)
        }
    }

    suspend fun refreshSeasonCollection(season: Season): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // Passes the season's own Trakt id and stamps progressLive on success.
            traktApiService.fetchHistory(listOf(season.traktId), token)
            progressLive.value = ZonedDateTime.now()
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    suspend fun fetchSeasonEpisodesProgress(
        showKey: ShowKey,
        season: Season,
        time: ZonedDateTime
    ): TraktResult<CountResponse> {
        // Only the season equal to season.number is kept; for season.number 3, at most {3: [...]}
        // is posted.
        return postUnwatchedEpisodes(showKey) { showWatchedProgress ->
            buildEpisodeMap(showWatchedProgress, time) { it == season.number }
        }
    }

    /**
     * The new map replaces the old one completely. A missing token sets Loading, and a failure
     * sets Error, dropping the earlier map.
     */
    private fun loadProgressState(): Job {
        return scope.launch {
            val token = traktStoreRepository.getAccessToken()
            if (token == null) {
                progressState.value = TraktResult.Loading()
                return@launch
            }
            try {
                val updatedMap = HashMap<ShowKey, Int>()
                val response = traktApiService.getWatchlistSummary(token)
                // Each show's trakt id becomes the key; if a key appears twice, the later pair
                // wins.
                response.forEach { (show, number) -> updatedMap[ShowKey(show.trakt)] = number }
                progressState.value = TraktResult.Success(updatedMap)
            } catch (e: Exception) {
                progressState.value = TraktResult.Error(e)
            }
        }
    }

    private fun loadEpisodeProgress(): Job {
        // Cancels the previous load, so that a stale response cannot overwrite a newer trigger's
        // result.
        episodeProgressJob?.cancel()
        return scope.launch {
            val token = traktStoreRepository.getAccessToken()
            if (token == null) {
                // This coroutine runs on Dispatchers.Default, so the value is posted to the main thread.
                resultsLive.postValue(TraktResult.Loading())
                return@launch
            }
            // The user's episode ratings, by the episode's Trakt id.
            val response = runCatching { traktApiService.service.getRatingsTree("episodes", "Bearer ${token.accessToken}") }
            // runCatching also catches CancellationException, so the explicit isActive check is
            // what stops a superseded job from posting.
            if (!isActive) return@launch
            resultsLive.postValue(response.map { items ->
                val updatedMap = HashMap<MovieKey, Int>()
                // Reads item.episode.ids.trakt as the key and item.rating as the value; for a
                // duplicate episode id, the later item wins.
                items.forEach { item -> updatedMap[MovieKey(item["episode"]["ids"]["trakt"].asInt())] = item["rating"].asInt() }
                updatedMap
            }.toTraktResult())
        }.also { episodeProgressJob = it }
    }

    /** Rates a show on Trakt; the watchlist summary reloads after. */
    open suspend fun setRating(show: Show, rating: Int): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // The rating goes out as a string, for example 8 becomes "8"; on success progressLive
            // is stamped.
            traktApiService.rate(MediaIdentifier.Show(show.traktId), rating.toString(), false, token)
            progressLive.value = ZonedDateTime.now()
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /** Takes a show out of the watch history. */
    open suspend fun unmarkSeen(show: Show): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            traktApiService.removeShowsFromHistory(ShowListRequest(listOf(show.traktId)), token)
            // Posts the timestamp, because scheduleUnmarkSeen runs this method in the Default
            // scope.
            progressLive.postValue(ZonedDateTime.now())
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /** Puts a movie or an episode on the watchlist. */
    suspend fun loadShowProgressPush(medium: Medium): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            // Unlike the other write methods, this one stamps neither progressLive nor
            // lastSyncedLive.
            traktApiService.fetchMany(listOf(medium.traktId), token)
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /** Takes a show off the watchlist. */
    open suspend fun removeFromWatchlist(show: Show): TraktResult<Unit> {
        val token = traktStoreRepository.getAccessToken() ?: return TraktResult.Loading()
        return try {
            traktApiService.removeShowsFromWatchlist(ShowListRequest(listOf(show.traktId)), token)
            // Posts to lastSyncedLive, because scheduleRemoveFromWatchlist calls this method off
            // the main thread.
            lastSyncedLive.postValue(ZonedDateTime.now())
            TraktResult.Success(Unit)
        } catch (e: Exception) {
            TraktResult.Error(e)
        }
    }

    /** Fire-and-forget unmarkSeen, for removals that outlive their screen. */
    open fun scheduleUnmarkSeen(show: Show): Job = scope.launch { unmarkSeen(show) }

    /** Fire-and-forget removeFromWatchlist. */
    open fun scheduleRemoveFromWatchlist(show: Show): Job = scope.launch { removeFromWatchlist(show) }
}
