package app.auth

import app.model.ItemsWithPaging
import app.lorlavo.support.CrashReporter
import app.trakt2.MediaIdentifier
import movies.id.ItemRef
import movies.id.MovieKey
import movies.id.ShowId
import oauth.OAuthToken
import retrofit2.HttpException

typealias AuthToken = OAuthToken

@Suppress("INACCESSIBLE_TYPE")
class TraktApiService(
        private val api: TraktService,
        private val crashReporter: CrashReporter,
        private val cache: ResultCache) {

    enum class ItemType {
        MOVIE,
        SHOW,
        EPISODE,
        PERSON,
        CUSTOM_LIST
    }

    suspend fun getMovie(ref: ItemRef) =
            fetchMovie(ref)

    suspend fun getMovie(id: String) =
            fetchMovie(id)

    suspend fun getFirstPoster(imdbId: String) =
            fetchFirstPoster(imdbId)

    suspend fun getAnticipatedMovies(page: Int) =
            fetchAnticipatedMovies(page)

    suspend fun getMovieRatings(movieSlug: String, auth: AuthToken) =
            fetchRatings(movieSlug, auth)

    suspend fun rate(media: MediaIdentifier, value: String, isMovie: Boolean, auth: AuthToken) {
        submitRating(media, value, isMovie, auth)
        val mediaType = if (isMovie) MOVIE else TV

        // Runs only if submitRating did not throw. It reloads page 1 of the matching watchlist
        // with fresh = true so the cache reflects the new rating; other pages keep their cached
        // state.
        cache.getWatchlist(mediaType, 1, fresh = true, auth = auth)
    }

    suspend fun getSessionInfo(key: MovieKey) =
            fetchSessionInfoFor(key)

    /**
     * The token is sent as a Bearer authorization header value. Other calls in this class build
     * the same prefix.
     */
    suspend fun getMovieStatus(ref: ItemRef, auth: AuthToken) =
            fetchSeenStatusByItem("Bearer ${auth.accessToken}", ref)

    suspend fun getRecentlyWatched(page: Int, auth: AuthToken) =
            fetchSeasonPage(page, "Bearer ${auth.accessToken}")

    suspend fun getEpisodeStatus(ref: ShowId, auth: AuthToken) =
            fetchSeenEpisodeStatus(ref, auth)

    suspend fun getWatchlistMovies(page: Int, auth: AuthToken): Pair<List<Media>, Int> =
            cache.getWatchlist(MOVIE, page, auth = auth)

    suspend fun getWatchlistShows(page: Int, auth: AuthToken): Pair<List<Media>, Int> =
            cache.getWatchlist(TV, page, auth = auth)

    /**
     * Any media type other than MOVIE is served from the shows watchlist.
     */
    suspend fun getWatchlist(mediaType: MediaType, page: Int, auth: AuthToken) =
            if (mediaType == MOVIE)
                getWatchlistMovies(page, auth)
            else
                getWatchlistShows(page, auth)

    suspend fun addMoviesToWatchlist(movies: List<Movie>, auth: AuthToken) =
            syncWatchlist(movies, auth)

    suspend fun updateLists(actions: List<UserListAction>, auth: AuthToken) =
            updateList(actions, auth)

    /**
     * Fetch one page of the given list endpoint without caching; returns the
     * items together with the page count.
     */
    private suspend fun fetchPaged(endpoint: String, page: Int, auth: AuthToken?): Pair<List<Media>, Int> {
        @Suppress("INACCESSIBLE_TYPE")
        val authHeader = auth?.let { "Bearer ${it.accessToken}" }
        val response = api.getWatchlistMovies(endpoint, page, authHeader)

        if (response.isSuccessful) {
            val movies = response.body()!!.movies
            // A missing pagination header throws a NullPointerException, not an HttpException.
            // This path is not wrapped in executeLogged, so it is not reported.
            val pagerCount = response.headers()["x-pagination-page-count"]!!.toInt()

            return movies to pagerCount
        } else {
            throw HttpException(response)
        }
    }

    private suspend fun fetchMovie(ref: ItemRef) = executeOrNullOn404 { api.getMovie(ref.id) }

    private suspend fun fetchMovie(id: String) = executeOrNullOn404 { api.getMovie(id) }

    private suspend fun fetchFirstPoster(imdbId: String) =
            executeOrNullOn404 {
                api.searchShowById(type = "imdb", query = imdbId).results.firstOrNull()?.posterPath
            }

    private suspend fun fetchAnticipatedMovies(page: Int) =
            executeLogged {
                api.getAnticipatedMovies(page = page).let { response ->
                    if (response.isSuccessful)
                        // Page and item counts come from the x-pagination headers. If either is
                        // missing, the !! throws, and executeLogged reports it.
                        ItemsWithPaging(
                                items = response.body()!!.movies,
                                currentPage = page,
                                pageCount = response.headers()["x-pagination-page-count"]!!.toInt(),
                                totalCount = response.headers()["x-pagination-item-count"]!!.toInt()
                        )
                    else
                        throw HttpException(response)
                }
            }

    private suspend fun fetchRatings(id: ID, auth: AuthToken) =
            executeLogged {
                runBlock(GetRatingsCoroutine(id, auth))
            }

    private suspend fun submitRating(media: MediaIdentifier, rating: String, isMovie: Boolean, auth: AuthToken) =
            executeLogged {
                runBlock(SubmitRatingCoroutine(media, rating, isMovie, auth))
            }

    private suspend fun fetchSessionInfoFor(key: MovieKey) = executeLogged { api.getSessionInfo(key.id) }

    private suspend fun fetchSeenStatusByItem(authToken: String, ref: ItemRef) =
            executeLogged {
                api.getUserMovieHistoryItem(authToken = authToken, movieId = ref.id)
                        .seenStatus
            }

    private suspend fun fetchSeenEpisodeStatus(episode: ShowId, auth: AuthToken) =
            executeLogged {
                api.getEpisodeHistoryItem(episodeId = episode.id, authToken = "Bearer ${auth.accessToken}")
                        .seenStatus
            }

    private suspend fun syncWatchlist(movies: List<Movie>, auth: AuthToken) =
            executeLogged {
                runBlock(SyncWatchlistCoroutine(movies, auth))
            }

    private suspend fun updateList(actions: List<UserListAction>, auth: AuthToken) =
            executeLogged {
                runBlock(UpdateListCoroutine(actions, auth))
            }

    private suspend fun fetchSeasonPage(page: Int, auth: String) =
            executeLogged {
                api.getWatchedShowsNetworks(page, auth)
                        .let { response ->
                            if (response.isSuccessful)
                                response.body()!!.run {
                                    // The arguments are positional: items, currentPage, pageCount,
                                    // totalCount.
                                    ItemsWithPaging(items, page,
                                            response.headers()["x-pagination-page-count"]!!.toInt(),
                                            response.headers()["x-pagination-item-count"]!!.toInt())
                                }
                            else throw HttpException(response)
                        }
            }

    /**
     * Execute the enclosed API call and report it to the crash reporter if it fails
     */
    private suspend fun <T> executeLogged(code: suspend () -> T) =
            try {
                code()
            } catch (e: Exception) {
                crashReporter.report(e)
                // The error is rethrown after reporting, so callers still see the failure.
                throw e
            }

    // Like executeLogged, but an HTTP 404 yields null instead of an error
    private suspend fun <T> executeOrNullOn404(code: suspend () -> T) =
            try {
                code()
            } catch (e: Exception) {
                // Only a 404 becomes null. Other HTTP codes and non-HTTP errors are reported and
                // rethrown like in executeLogged.
                if (e is HttpException && e.code() == 404)
                    null
                else {
                    crashReporter.report(e)
                    throw e
                }
            }

    class GetRatingsCoroutine(private val movieSlug: ID, private val auth: AuthToken) : ApiBlock<MovieRatingResponse> {
        override suspend fun run(api: TraktService) =
                api.getMovieRatings(
                        slug = movieSlug,
                        authToken = "Bearer ${auth.accessToken}")
    }

    class UpdateListCoroutine(private val actions: List<UserListAction>,
                              private val auth: AuthToken) : ApiBlock<Unit> {
        override suspend fun run(api: TraktService) {
            // Actions are grouped by the (slug, name) pair, so actions for the same list merge
            // into one update and one add call.
            val lists = actions.groupBy { it.listSlug to it.listName }

            // Every list is updated before any movies are added, so the lists exist with their
            // settings before items go into them.
            lists.forEach {
                val (listSlug, listName) = it.key

                // Privacy comes from the first action in each group, and the description is always
                // sent empty.
                api.updateList(listName, listSlug, CreateListBody(it.value.first().privacy, name = listName, description = ""))
            }

            lists.forEach {
                val (listSlug, listName) = it.key
                // Movies are passed through withoutPlots before being sent in the request body.
                val movies = it.value.map(Movie::withoutPlots)

                api.addMoviesToList(listName, listSlug, MoviesRequestBody(movies))
            }
        }
    }

    class SyncWatchlistCoroutine(private val movies: List<Movie>, private val auth: AuthToken) : ApiBlock<Unit> {
        override suspend fun run(api: TraktService) {
            api.postWatchlistMovies(authToken = "Bearer ${auth.accessToken}", features = "mp",
                    body = MoviesRequestBody(movies))
        }
    }

    class SubmitRatingCoroutine(private val item: MediaIdentifier, private val rating: String,
                                private val isMovie: Boolean, private val auth: AuthToken) : ApiBlock<Unit> {
        override suspend fun run(api: TraktService) {
            val media = if (isMovie) item.toMovie() else item.toShow()
            // The watchable is what gets sent to the API, while the rating is stored on media.
            val watchable = if (isMovie) media.toMovie() else media.toShow()

            val ratedItem = RatedWatchable(
                    type = item.type,
                    rating = rating,
                    ids = item.ids,
                    title = item.title,
                    year = item.year,
                    mediaItem = item
            )

            api.rate(
                    authToken = "Bearer ${auth.accessToken}",
                    body = watchable,
                    returnRating = false
            )

            // It's rate on the API, now rate in the movie model
            media.userRating = rating
            media.ratedItem = ratedItem
        }
    }
}
