/*
 * Turns calls on a Trakt service into results for the app: it checks each reply's status, reads
 * its body and pagination headers, and builds model objects such as ItemsWithPaging. The top-level
 * helpers do the same work as extensions on TraktApiService. Most members run their request inside
 * executeLogged, which reports a failure to the crash reporter and rethrows it, or inside
 * executeOrNullOn404, which turns an HTTP 404 into null. invokeChecked turns an unsuccessful
 * Response into an HttpException. Multi-page loads fetch page 1 first, then fetch the other pages
 * concurrently and merge them in a LinkedHashSet. Authorization is sent as "Bearer " plus the
 * token's access token.
 */
package app.auth

import app.media.ItemListRequest
import app.media.ItemsRequest
import app.media.PostCommentRequest
import app.media.TraktRating
import app.media.WatchlistEntry
import app.media.WatchlistRequest
import app.media.CheckInRequest
import app.model.Person
import app.model.TraktUserStats
import app.model.Season
import app.model.SearchResult
import app.model.CalendarMovie
import app.model.CalendarShow
import app.model.ImdbListEntry
import app.model.TraktUser
import app.trakt2.MediaIdentifier
import retrofit2.HttpException
import oauth.OAuthToken
import movies.id.ItemRef
import movies.id.TraktId
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import app.media.MovieWatchlist
import app.model.MediaEntry
import app.lorlavo.support.CrashReporter
import app.media.AuthCodeRequest
import app.model.Movie
import app.media.CustomLists
import app.media.TraktShowHistory
import app.media.WatchedHistory
import java.time.ZonedDateTime
import app.media.MovieRatings
import app.media.TrendingLists
import android.util.SparseArray
import app.model.Episode
import app.model.ItemsWithPaging
import app.model.Translation
import movies.id.MovieKey
import movies.id.ShowId
import app.trakt2.CommentsFilter as CommentSort
import comments.CommentTarget
import app.model.ItemsWithPaging as PagedList
import retrofit2.Response
import kotlinx.coroutines.awaitAll
import java.time.LocalDate
import movies.id.MovieKey as TraktMovieId
import movies.id.ShowKey as TraktShowId
import app.items.ListItem
import app.api.SyncRequest
import app.api.CreateListBody
import app.api.DiscoverFilter
import app.api.genresParam
import app.api.ratingsParam
import app.api.typesParam
import app.api.yearsParam
import app.genre.GenresSearchMethod as GenreMatch
import app.model.CustomList
import app.model.MediaItem
import app.genre.GenresSearchMethod
import movies.id.MediaRef
import javax.inject.Inject
import app.media.PopularMoviesParams
import app.media.PopularShowsParams
import app.media.SearchRequest
import app.media.genreQuery
import app.media.networkQuery
import app.media.ratingRange
import app.media.runtimeRange
import app.media.yearRange
import app.model.Medium
import app.trakt2.CommentsFilter

/**
 * Loads one page of the user's list through fetchPaged, keyed by the user's slug, and keeps only
 * the first half of the returned pair: the items without the page count.
 */
private suspend fun TraktApiService.itemFetchCoroutine(user: TraktUser, page: Int, token: OAuthToken) = fetchPaged(user.slug, page, token).first

/**
 * Adds the items of pages 2 through lastPage to results; page 1 must already have been loaded by
 * the caller. When lastPage is below 2 the range is empty and no request is made. Because results
 * is a set, an item that appeared on an earlier page is not added a second time.
 */
private suspend fun TraktApiService.fetchAllPagesCoroutine(
    lastPage: Int,
    results: MutableSet<Any?>,
    user: TraktUser,
    token: OAuthToken,
) {
    // Each page runs as its own async child of this scope, so the requests overlap. If one of them
    // throws, the scope cancels the others and the exception leaves this function before results
    // is touched.
    coroutineScope {
        // All pages are awaited in order before any result is added
        (2..lastPage).map { page -> async { itemFetchCoroutine(user, page, token) } }.map { it.await() }.forEach { results.addAll(it) }
    }
}

/**
 * Sends the ref's id to removeMovieRecommendation with the bearer header. A non-2xx reply is
 * thrown as an HttpException that carries the response; on success nothing is returned.
 */
private suspend fun TraktApiService.fetchByIdCoroutine(ref: ItemRef, token: OAuthToken) {
    service.removeMovieRecommendation(ref.id, "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

/**
 * Runs getListCoroutine through invokeChecked, so a non-2xx reply becomes an HttpException. The
 * successful response is discarded.
 */
internal suspend fun TraktApiService.getListWrapperCoroutine(id: Int, token: OAuthToken) {
    invokeChecked { getListCoroutine(id, token) }
}

/**
 * Returns the raw Response from likeComment without checking its status. Callers that need a
 * failure to throw go through getListWrapperCoroutine.
 */
private suspend fun TraktApiService.getListCoroutine(id: Int, token: OAuthToken) =
    service.likeComment(id, "Bearer ${token.accessToken}")

/**
 * Calls likeList for the user slug and the list id with the bearer header. An unsuccessful reply
 * is thrown as HttpException, and nothing is returned otherwise.
 */
internal suspend fun TraktApiService.addItemCoroutine(slug: String, listId: String, token: OAuthToken) {
    service.likeList(slug, listId, "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

/**
 * Packs the identifier, the markdown text and the spoiler flag into one PostCommentRequest. The
 * service's reply is returned unchecked, so status handling is left to the caller.
 */
internal suspend fun TraktApiService.postCommentCoroutine(
    identifier: MediaIdentifier,
    commentMarkdown: String,
    spoiler: Boolean,
    token: OAuthToken,
) = service.postComment(PostCommentRequest(identifier, commentMarkdown, spoiler), "Bearer ${token.accessToken}")

internal suspend fun TraktApiService.updateListCoroutine(items: List<Pair<TraktId, Int>>, token: OAuthToken) {
    // Each pair becomes a TraktRating of id and rating, and all of them go out in one
    // ItemsRequest. For example, [(id 7, 8), (id 9, 10)] sends two ratings in a single call. An
    // empty list still sends one request with no ratings.
    val request = ItemsRequest(items.map { (id, rating) -> TraktRating(id, rating) })
    service.addRatings(request, "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

internal suspend fun TraktApiService.syncWatchlistCoroutine(entries: List<ImdbListEntry>, token: OAuthToken): Any? {
    // Entries whose rank is null are dropped before mapping, which is what keeps rank!! from
    // throwing. For example, entries ranked [3, null, 1] send two WatchlistEntry values with ranks
    // 3 and 1, in input order.
    val request = WatchlistRequest(entries.filter { it.rank != null }.map { WatchlistEntry(it.imdbId, it.type, it.rank!!, it.addedAt) })
    // The reply is returned as it is, with no status check.
    return service.addRatingItems(request, "Bearer ${token.accessToken}")
}

internal suspend fun TraktApiService.addToListCoroutine(
    slug: String,
    id: Int,
    list: List<ItemRef>,
    token: OAuthToken,
) {
    // Sends all refs in one ItemListRequest for that user slug and list id through
    // removeListItems. A non-2xx reply throws HttpException.
    service.removeListItems(slug, id, ItemListRequest(list), "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

internal suspend fun TraktApiService.removeFromListCoroutine(list: List<TraktId>, token: OAuthToken) {
    // All ids go to removeFromHistory in one request, and a failed reply throws HttpException.
    service.removeFromHistory(ItemListRequest(list), "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

private suspend fun TraktApiService.deleteItemsCoroutine(list: List<ItemRef>, token: OAuthToken) {
    // Same checked single request as above, aimed at removeFromWatchlist.
    service.removeFromWatchlist(ItemListRequest(list), "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

/**
 * Runs the block once and returns its result. It adds no logging and no status check.
 */
private suspend fun TraktApiService.invokeBlockCoroutine(block: suspend () -> Any?): Any? = block()

/**
 * Unwraps the reply envelope to its movies list; the three helpers below do the same for lists and
 * items.
 */
private fun MovieWatchlist.toModel() = movies

private fun CustomLists.toModel() = lists

private fun TrendingLists.toModel() = lists

private fun Items<Episode>.toModel() = items

/**
 * ID is a plain String alias. It is used for slugs, such as the movie slug passed to
 * GetRatingsCoroutine.
 */
typealias ID = String

/**
 * AuthToken and OAuthToken name one type, so a value of either can be passed wherever the other is
 * declared.
 */
typealias AuthToken = OAuthToken

// Part of the class TraktApiService: its fields, its MediaType enum and the helper
// that runs a block inside a cache transaction.

// This file shows part of the TraktApiService class: the helpers that fetch movie, show and
// list data from Trakt through the shared request wrappers. Members declared in the other
// parts of the class that this part uses:
//   private suspend fun fetchPage(Int, OAuthToken): Any?
//   private suspend fun fetchPaged(String, Int, OAuthToken): Any?
//   private suspend fun <T> executeLogged(suspend () -> T): T
//   private suspend fun <T> executeOrNullOn404(suspend () -> T): T?
//   private suspend fun runTransaction(suspend () -> Any?): Any?
//   suspend fun fetchByName(String, OAuthToken): Any?
//   suspend fun fetchTopRated(String, OAuthToken): Any?
//   suspend fun fetchLanguages(OAuthToken): Any?
//   suspend fun fetchWithOptions(String, String, String, String, Boolean, Boolean, OAuthToken): Any?


class TraktApiService(
    val service: TraktService,
    private val crashReporter: CrashReporter,
) {
    /**
     * api and traktClient both read the service field, so the requests in this class all reach one
     * object. Since service can be returned as a TraktClient, TraktService must be a subtype of
     * it.
     */
    private val api: TraktService get() = service
    private val traktClient: TraktClient get() = service


    /**
     * Picks which watchlist the cache reads. getWatchlist sends MOVIE to the movie watchlist and
     * every other value to the show watchlist.
     */
    enum class MediaType {
        MOVIE, SHOW, EPISODE, PERSON, CUSTOM_LIST
    }

    /**
     * The cache is built with fetchPaged as its loader. getWatchlist, getWatchlistMovies,
     * getWatchlistShows and runTransaction all go through this one instance.
     */
    private val cache = ResultCache(::fetchPaged)

    suspend fun submitForUser(token: OAuthToken) {
        executeLogged {
            // invokeChecked throws HttpException on a non-2xx reply, and executeLogged reports
            // that failure before rethrowing it. The successful response is not returned to the
            // caller. addEntry, addById, removeById, createNamed and updateNamed below follow the
            // same pattern.
            invokeChecked { service.submitForUser("Bearer ${token.accessToken}") }
        }
    }

    suspend fun getUserItems(page: Int, token: OAuthToken) = executeLogged {
        val response = service.getUserItems(page, "Bearer ${token.accessToken}")
        // The status is checked before the headers are read, so an error reply throws
        // HttpException instead of failing on an absent header.
        if (!response.isSuccessful) throw HttpException(response)
        // Both headers must be present and numeric: an absent one throws NullPointerException and
        // a non-numeric one NumberFormatException. For example, page 3 with header values 4 and 80
        // gives ItemsWithPaging(items, 3, 4, 80).
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        // Entries that cannot be converted are skipped
        val items = response.body()!!.mapNotNull { it.toModel() }
        ItemsWithPaging(items, page, pageCount, itemCount)
    }

    suspend fun getItemDetails(item: MediaItem, number: Int) = executeLogged {
        // No token is sent. The item's id and the number are passed as they are, and the reply is
        // returned unchanged.
        service.getItemDetails(item.id, number)
    }

    suspend fun addEntry(entry: MediaEntry, token: OAuthToken) {
        executeLogged {
            invokeChecked { service.addEntry(entry, "Bearer ${token.accessToken}") }
        }
    }

    suspend fun addById(id: Int, token: OAuthToken) {
        executeLogged {
            invokeChecked { service.addById(id, "Bearer ${token.accessToken}") }
        }
    }

    suspend fun getUserLists(page: Int, token: OAuthToken) = executeLogged {
        val response = service.getUserLists(page, "Bearer ${token.accessToken}")
        if (!response.isSuccessful) throw HttpException(response)
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        // Paging works as in getUserItems, except that the body is converted whole by its toModel
        // extension rather than entry by entry.
        val lists = response.body()!!.toModel()
        ItemsWithPaging(lists, page, pageCount, itemCount)
    }

    suspend fun getNumberedChildren(item: MediaItem, number: Int, filter: String) = executeLogged {
        // Converts the reply with its toModel extension; no token is sent and no 404 handling is
        // added.
        service.getNumberedChildren(item.id, number, filter).toModel()
    }

    suspend fun removeById(id: Int, token: OAuthToken) {
        executeLogged {
            invokeChecked { service.removeById(id, "Bearer ${token.accessToken}") }
        }
    }

    suspend fun createNamed(name: String, value: String, token: OAuthToken) {
        executeLogged {
            invokeChecked { service.createNamed(name, value, "Bearer ${token.accessToken}") }
        }
    }

    suspend fun getPublicLists(page: Int) = executeLogged {
        // Public lists need no token. Otherwise the paging and header rules are those of
        // getUserLists.
        val response = service.getPublicLists(page)
        if (!response.isSuccessful) throw HttpException(response)
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        val lists = response.body()!!.toModel()
        ItemsWithPaging(lists, page, pageCount, itemCount)
    }

    suspend fun findTranslation(item: MediaItem, number: Int, filter: String) = executeOrNullOn404 {
        // firstOrNull turns an empty reply into null, and executeOrNullOn404 turns a 404 into null
        // too, so callers cannot tell the two cases apart.
        service.findTranslations(item.id, number, filter).firstOrNull()
    }

    suspend fun updateNamed(name: String, value: String, token: OAuthToken) {
        executeLogged {
            invokeChecked { service.updateNamed(name, value, "Bearer ${token.accessToken}") }
        }
    }

    /**
     * Returns one page of hidden movies together with the page count; the item count header is not
     * read. It has no logging of its own, so fetchAllPages wraps it in executeLogged.
     */
    private suspend fun fetchPage(page: Int, token: OAuthToken): Pair<List<Movie>, Int> {
        val response = service.getHiddenMovies(page, "Bearer ${token.accessToken}")
        if (!response.isSuccessful) throw HttpException(response)
        val entries = response.body()!!.toModel()
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        return Pair(entries, pageCount)
    }

    suspend fun editComment(id: Int, text: String, flag: Boolean, token: OAuthToken) = executeLogged {
        // Returns the checked Response from editCommentCoroutine. A non-2xx reply is reported and
        // then thrown.
        invokeChecked { editCommentCoroutine(id, text, flag, token) }
    }

    /**
     * Holds the same five values as MediaType, in the same order. The two enums are still distinct
     * types and do not convert into each other.
     */
    enum class ItemType {
        MOVIE,
        SHOW,
        EPISODE,
        PERSON,
        CUSTOM_LIST
    }

    /**
     * Yields null when the movie is not found (HTTP 404); other failures are reported and
     * rethrown. The overload below does the same lookup by a string id.
     */
    suspend fun getMovie(ref: ItemRef) =
            fetchMovie(ref)

    suspend fun getMovie(id: String) =
            fetchMovie(id)

    /**
     * Searches by IMDb id and yields the first result's posterPath. It is null when the search
     * finds nothing or answers 404.
     */
    suspend fun getFirstPoster(imdbId: String) =
            fetchFirstPoster(imdbId)

    suspend fun getAnticipatedMovies(page: Int) =
            fetchAnticipatedMovies(page)

    /**
     * The slug reaches GetRatingsCoroutine as its ID, and the token becomes the bearer header
     * there.
     */
    suspend fun getMovieRatings(movieSlug: String, auth: AuthToken) =
            fetchRatings(movieSlug, auth)

    suspend fun rate(media: MediaIdentifier, value: String, isMovie: Boolean, auth: AuthToken) {
        // The rating is sent first. The cache refresh below runs only if submitRating returned, so
        // a failed rating throws before any watchlist is read again.
        submitRating(media, value, isMovie, auth)
        // isMovie true selects the movie watchlist; false selects the show watchlist, with no case
        // for other kinds.
        val mediaType = if (isMovie) MediaType.MOVIE else MediaType.SHOW

        // Asks the cache for page 1 of that watchlist with fresh = true. The returned page is not
        // used here.
        cache.getWatchlist(mediaType, 1, fresh = true, auth = auth)
    }

    suspend fun getSessionInfo(key: MovieKey) =
            fetchSessionInfoFor(key)

    /**
     * The full header string is built here because fetchSeenStatusByItem takes it ready-made
     * rather than as a token.
     */
    suspend fun getMovieStatus(ref: ItemRef, auth: AuthToken) =
            fetchSeenStatusByItem("Bearer ${auth.accessToken}", ref)

    /**
     * fetchSeasonPage also takes a finished header value, so "Bearer " is added here.
     */
    suspend fun getRecentlyWatched(page: Int, auth: AuthToken) =
            fetchSeasonPage(page, "Bearer ${auth.accessToken}")

    suspend fun getEpisodeStatus(ref: ShowId, auth: AuthToken) =
            fetchSeenEpisodeStatus(ref, auth)

    /**
     * Reads through the cache, leaving the fresh argument at the cache's default. Only rate passes
     * fresh = true, and only for page 1.
     */
    suspend fun getWatchlistMovies(page: Int, auth: AuthToken): Pair<List<Media>, Int> =
            cache.getWatchlist(MediaType.MOVIE, page, auth = auth)

    suspend fun getWatchlistShows(page: Int, auth: AuthToken): Pair<List<Media>, Int> =
            cache.getWatchlist(MediaType.SHOW, page, auth = auth)

    /**
     * Only MOVIE selects movies. SHOW, EPISODE, PERSON and CUSTOM_LIST all read the show
     * watchlist.
     */
    suspend fun getWatchlist(mediaType: MediaType, page: Int, auth: AuthToken) =
            if (mediaType == MediaType.MOVIE)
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
    internal suspend fun fetchPaged(endpoint: String, page: Int, auth: AuthToken?): Pair<List<Media>, Int> {
        @Suppress("INACCESSIBLE_TYPE")
        val authHeader = auth?.let { "Bearer ${it.accessToken}" }
        // A null auth gives a null header value, so the request is built without a bearer token.
        // The endpoint string selects which list is read, and page is passed unchanged.
        val response = api.getWatchlistMovies(endpoint, page, authHeader)

        // A failed reply throws HttpException straight to the cache or caller. This method does no
        // logging of its own.
        if (response.isSuccessful) {
            val movies = response.body()!!.movies
            // Only the page count header is read here; the item count is ignored.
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
                // Searches with type "imdb". Only the first result is looked at, so a poster on a
                // later result is never returned.
                api.searchShowById(type = "imdb", query = imdbId).results.firstOrNull()?.posterPath
            }

    private suspend fun fetchAnticipatedMovies(page: Int) =
            executeLogged {
                // Builds the page from the reply's movies and both pagination headers. An
                // unsuccessful reply throws before either header is read.
                api.getAnticipatedMovies(page = page).let { response ->
                    if (response.isSuccessful)
                        ItemsWithPaging(
                                items = response.body()!!.movies,
                                page = page,
                                totalPages = response.headers()["x-pagination-page-count"]!!.toInt(),
                                totalResults = response.headers()["x-pagination-item-count"]!!.toInt()
                        )
                    else
                        throw HttpException(response)
                }
            }

    private suspend fun fetchRatings(id: ID, auth: AuthToken) =
            executeLogged {
                // The ApiBlock shapes the request and runs it against the service. executeLogged
                // reports any failure it raises.
                GetRatingsCoroutine(id, auth).run(service)
            }

    private suspend fun submitRating(media: MediaIdentifier, rating: String, isMovie: Boolean, auth: AuthToken) =
            executeLogged {
                // The rating string reaches SubmitRatingCoroutine, which parses it with toInt.
                // Text such as "8.5" therefore throws NumberFormatException, which is reported
                // here.
                SubmitRatingCoroutine(media, rating, isMovie, auth).run(service)
            }

    /**
     * Looks up by the key's numeric id, without a token.
     */
    private suspend fun fetchSessionInfoFor(key: MovieKey) = executeLogged { api.getSessionInfo(key.id) }

    private suspend fun fetchSeenStatusByItem(authToken: String, ref: ItemRef) =
            executeLogged {
                // authToken is already a full header value. Of the history item only seenStatus is
                // kept.
                api.getUserMovieHistoryItem(authToken = authToken, movieId = ref.id)
                        .seenStatus
            }

    private suspend fun fetchSeenEpisodeStatus(episode: ShowId, auth: AuthToken) =
            executeLogged {
                // Unlike fetchSeenStatusByItem, this builds the bearer header itself from the
                // token.
                api.getEpisodeHistoryItem(episodeId = episode.id, authToken = "Bearer ${auth.accessToken}")
                        .seenStatus
            }

    private suspend fun syncWatchlist(movies: List<Movie>, auth: AuthToken) =
            executeLogged {
                // All movies go to the watchlist in one request, shaped by SyncWatchlistCoroutine.
                SyncWatchlistCoroutine(movies, auth).run(service)
            }

    private suspend fun updateList(actions: List<UserListAction>, auth: AuthToken) =
            executeLogged {
                // UpdateListCoroutine makes its requests in two passes; a failure in either is
                // reported here.
                UpdateListCoroutine(actions, auth).run(service)
            }

    private suspend fun fetchSeasonPage(page: Int, auth: String) =
            executeLogged {
                // auth is the finished header value. A failure throws before any header is read.
                api.getWatchedShowsNetworks(page, auth)
                        .let { response ->
                            if (response.isSuccessful)
                                response.body()!!.run {
                                    // The body's items, the page asked for and both pagination
                                    // counts fill the page.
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
    internal suspend fun <T> executeLogged(code: suspend () -> T) =
            try {
                // Any Exception, whether it is an HttpException or not, is reported and then
                // rethrown unchanged. Callers still see the failure, and the result type stays T.
                code()
            } catch (e: Exception) {
                crashReporter.report(e)
                throw e
            }

    // Like executeLogged, but an HTTP 404 yields null instead of an error
    internal suspend fun <T> executeOrNullOn404(code: suspend () -> T) =
            try {
                // Only an HttpException with code 404 is swallowed, and that one is not reported.
                // For example, a 500 is reported and rethrown, while a 404 returns null. The
                // result type is therefore nullable even when the block itself never yields null.
                code()
            } catch (e: Exception) {
                if (e is HttpException && e.code() == 404)
                    null
                else {
                    crashReporter.report(e)
                    throw e
                }
            }

    /**
     * Asks for a movie's ratings by slug, with the bearer header built from the token. run returns
     * the service result directly.
     */
    class GetRatingsCoroutine(private val movieSlug: ID, private val auth: AuthToken) : ApiBlock<MovieRatings> {
        override suspend fun run(api: TraktService) =
                api.getMovieRatings(
                        slug = movieSlug,
                        authToken = "Bearer ${auth.accessToken}")
    }

    /**
     * Applies a batch of list actions in two passes. The first sends one updateList for each
     * distinct (slug, name) pair, and the second sends one addMoviesToList per pair with that
     * group's movies. Actions that share a slug but differ in name form separate groups. Replies
     * are not status-checked here.
     */
    class UpdateListCoroutine(private val actions: List<UserListAction>,
                              private val auth: AuthToken) : ApiBlock<Unit> {
        override suspend fun run(api: TraktService) {
            // groupBy keeps the order in which each pair first appears. For example, actions on
            // (a, A), (b, B) and (a, A) give group a holding the first and third actions and group
            // b holding the second.
            val lists = actions.groupBy { it.listSlug to it.listName }

            lists.forEach {
                val (listSlug, listName) = it.key

                // Privacy comes from the group's first action only, and the description is always
                // sent as an empty string.
                api.updateList(listName, listSlug, CreateListBody(it.value.first().privacy, name = listName, description = ""), "Bearer ${auth.accessToken}")
            }

            // This loop starts only after every list update has been sent, so all updates come
            // before any additions.
            lists.forEach {
                val (listSlug, listName) = it.key
                val movies = it.value.map { action -> action.movie }

                // Each group's movies keep the order their actions had in the input.
                api.addMoviesToList(listName, listSlug, MoviesRequestBody(movies), "Bearer ${auth.accessToken}")
            }
        }
    }

    class SyncWatchlistCoroutine(private val movies: List<Movie>, private val auth: AuthToken) : ApiBlock<Unit> {
        override suspend fun run(api: TraktService) {
            // Posts all movies in one request with features set to "mp", and the reply is not
            // checked.
            api.postWatchlistMovies(authToken = "Bearer ${auth.accessToken}", features = "mp",
                    body = MoviesRequestBody(movies))
        }
    }

    /**
     * Carries one rating for a movie or a show, together with the token that signs it.
     */
    class SubmitRatingCoroutine(private val item: MediaIdentifier, private val rating: String,
                                private val isMovie: Boolean, private val auth: AuthToken) : ApiBlock<Unit> {
        /**
         * rating.toInt() throws NumberFormatException for non-integer text. returnRating is sent
         * as false, and the reply is not checked.
         */
        override suspend fun run(api: TraktService) {
            // Movies and shows are rated alike: the item's Trakt id with the rating.
            api.rate(
                    authToken = "Bearer ${auth.accessToken}",
                    body = ItemsRequest(listOf(TraktRating(item.traktId, rating.toInt()))),
                    returnRating = false
            )
        }
    }

    suspend fun movieBySlug(slug: String) = executeOrNullOn404 {
        // Null on a 404, so an unknown slug returns null instead of throwing.
        api.getBySlug(slug)
    }

    private suspend fun loadPage(page: Int) = executeLogged {
        // Fetches one unauthenticated page. PagedList is ItemsWithPaging under an import alias.
        val response = api.getPagedItems(page)
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        // Page and item totals come from the pagination headers.
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        PagedList(response.body()!!.items, page, pageCount, itemCount)
    }

    suspend fun showBySlug(slug: String) = executeOrNullOn404 {
        // An unknown show slug gives null through executeOrNullOn404, just as movieBySlug does for
        // movies.
        api.getDetailsBySlug(slug)
    }

    /** A show's seasons. */
    suspend fun seasonsOf(show: MovieKey): List<Season> = executeLogged { api.getSeasons(show.id.toString()) }

    /** The show's episode of that season and number; null when the show has none. */
    suspend fun episodeOf(show: MovieKey, season: Int, number: Int): Episode? = getEpisode(TraktShowId(show.id), season, number, "full")

    /** The movie, the show, or the show and episode that IMDb knows by this id, as Trakt has them; null when Trakt has none. */
    suspend fun movieByImdbId(imdbId: String) = searchByImdb(imdbId) as? Movie
    /**
     * as? yields null when the first IMDb hit is not a Show, which includes a Movie hit or no hit
     * at all.
     */
    suspend fun showByImdbId(imdbId: String) = searchByImdb(imdbId) as? app.model.Show
    suspend fun showAndEpisodeByImdbId(imdbId: String) = executeLogged {
        // Scans every result for the first one whose toSearchResult is an Episode hit, and returns
        // its (show, episode) pair. It returns null when none matches. A 404 is not caught here
        // and throws.
        api.searchEpisodes("imdb", imdbId).results.firstNotNullOfOrNull { it.toSearchResult() as? SearchResult.Episode }?.let { it.show to it.episode }
    }

    suspend fun updateList(slug: String, listId: Int, items: List<MediaItem>, token: AuthToken) {
        executeLogged {
            // Sends the items for that slug and list id in one checked request, then drops the
            // reply.
            invokeChecked { api.addListItems(slug, listId, items, "Bearer ${token.accessToken}") }
        }
    }

    private suspend fun loadFirstEntry(id: Int) = executeLogged {
        // Yields null when there are no entries; "first" follows the order the server lists them in.
        api.getEntries(id).firstOrNull()
    }

    /**
     * Picks the comments endpoint from the target's kind. Every branch passes the sort's value,
     * the page and a bearer header that is null without a token.
     */
    private suspend fun loadComments(
        target: CommentTarget,
        sort: CommentSort,
        page: Int,
        token: AuthToken?
    ) = executeLogged {
        // when is used as an expression without else, so it must cover every CommentTarget kind. A
        // new kind will not compile until it gets a branch.
        val response = when (target) {
            is CommentTarget.Movie -> api.getMovieComments(
                target.movie.id,
                sort.value,
                page,
                if (token != null) "Bearer ${token.accessToken}" else null
            )
            is CommentTarget.Show -> api.getShowComments(
                target.show.id,
                sort.value,
                page,
                if (token != null) "Bearer ${token.accessToken}" else null
            )
            is CommentTarget.Season -> api.getSeasonComments(
                target.show.id,
                target.season,
                sort.value,
                page,
                if (token != null) "Bearer ${token.accessToken}" else null
            )
            is CommentTarget.Episode -> api.getEpisodeComments(
                target.show.id,
                target.season,
                target.episode,
                sort.value,
                page,
                if (token != null) "Bearer ${token.accessToken}" else null
            )
            is CommentTarget.CustomList -> api.getListComments(
                target.user,
                target.listId,
                sort.value,
                page,
                if (token != null) "Bearer ${token.accessToken}" else null
            )
        }
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        // Page and item totals come from the pagination headers.
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        // The body is the comment list itself rather than an envelope.
        PagedList(response.body()!!, page, pageCount, itemCount)
    }

    suspend fun findByTmdbId(tmdbId: Int) = executeOrNullOn404 {
        // Keeps only the first hit's item. It returns null when nothing matches or the search
        // answers 404.
        api.searchById("tmdb", tmdbId).results.firstOrNull()?.item
    }

    private suspend fun addItems(items: List<MediaItem>, token: AuthToken) {
        executeLogged {
            // The whole items list goes out in one checked request. removeItems below does the
            // same for removal.
            invokeChecked { api.addItems(items, "Bearer ${token.accessToken}") }
        }
    }

    private suspend fun loadUserLists(token: AuthToken) = executeLogged {
        // Unwraps the reply to its lists, and loadUserItems below unwraps to items. Neither checks
        // a Response status, because both receive bodies directly.
        api.getUserLists("Bearer ${token.accessToken}").lists
    }

    private suspend fun loadUserItems(token: AuthToken) = executeLogged {
        api.getUserItems("Bearer ${token.accessToken}").items
    }

    private suspend fun removeItems(items: List<MediaItem>, token: AuthToken) {
        executeLogged {
            invokeChecked { api.removeItems(items, "Bearer ${token.accessToken}") }
        }
    }

    private suspend fun loadForUser(item: MediaItem, token: AuthToken?) = executeOrNullOn404 {
        // The token is optional, and a null token gives a null header. A 404 returns null.
        api.getItemForUser(item.id, if (token != null) "Bearer ${token.accessToken}" else null)
    }

    /**
     * Every transaction helper below passes its block to the cache's execute through this method.
     */
    private suspend fun runTransaction(block: suspend () -> Any?): Any? =
        cache.execute { block() }

    // Loads the first page; when there are more pages, the rest are fetched together
    // and merged without duplicates.
    suspend fun fetchAllPages(token: OAuthToken): List<Any?> {
        return executeLogged {
            // The casts are unchecked. fetchPage returns Pair<List<Movie>, Int>, and they read its
            // first half as List<*> and its second half as a Number.
            val data = fetchPage(1, token) as Pair<*, *>
            val initialItems = data.first as List<*>
            val totalPages = (data.second as Number).toInt()
            // With one page, or a page count of 0, the first page is returned as it stands,
            // including any repeats within it.
            if (totalPages <= 1) {
                initialItems
            } else {
                // The LinkedHashSet drops repeats while keeping first-seen order. For example,
                // pages [a, b], [b, c] and [d] merge to [a, b, c, d].
                val collected = LinkedHashSet<Any?>()
                collected.addAll(initialItems)
                coroutineScope {
                    // awaitAll waits for every page and fails as soon as any child fails,
                    // cancelling the rest. In that case no partial list is returned.
                    val pages = (2..totalPages).map { page ->
                        async { (fetchPage(page, token) as Pair<*, *>).first as List<*> }
                    }.awaitAll()
                    pages.forEach { add ->
                        collected.addAll(add)
                    }
                }
                collected.toList()
            }
        }
    }

    private suspend fun runAllPagesScope(items: List<MovieKey>, token: OAuthToken) {
        executeLogged {
            // Builds a BearerListUploadCall for this service and invokes it inside a cache
            // transaction. executeLogged reports failures from either step.
            runTransaction { BearerListUploadCall(this, items, token)() }
        }
    }

    private suspend fun runIntScope(id: Int, token: OAuthToken) {
        executeLogged {
            // Same transaction pattern with an IntCallScope built from the id and the token.
            runTransaction { IntCallScope(this, id, token)() }
        }
    }

    private suspend fun runBearerListScope(key: String, id: Int, items: List<MovieKey>, token: OAuthToken): Any? {
        return executeLogged {
            // Returns whatever the BearerStringIntListCall yields from inside the transaction.
            runTransaction { BearerStringIntListCall(this, key, id, items, token)() }
        }
    }

    private suspend fun runStringPairScope(key: String, value: String, token: OAuthToken) {
        executeLogged {
            // Same transaction pattern with a BearerStringPairCall for the key and value.
            runTransaction { BearerStringPairCall(this, key, value, token)() }
        }
    }

    /**
     * Runs the block once. A non-2xx Response is thrown as an HttpException carrying it; otherwise
     * the same Response is returned, so callers can still read its body or headers.
     */
    internal suspend fun <R : Response<*>> invokeChecked(block: suspend () -> R): R {
        val response = block()
        if (!response.isSuccessful()) throw HttpException(response)
        return response
    }

    private suspend fun fetchRelatedMovies(item: ItemRef): Any? {
        return executeLogged {
            // The related movies reply is returned unconverted, and failures are reported and
            // rethrown.
            api.getRelatedMovies(item.id)
        }
    }

    private suspend fun fetchShowIdSearch(show: ShowId): Any? {
        return executeOrNullOn404 {
            // Searches by Trakt id and takes the first result's value. It yields null when nothing
            // is found or on a 404.
            api.searchEpisodes("trakt", show.id).results
                .firstOrNull()?.value
        }
    }

    private suspend fun fetchUserLists(key: String, token: OAuthToken?): Any? {
        // Without a token the request is sent unauthenticated.
        val bearer = token?.let { "Bearer $it" }
        return executeLogged {
            // Passes the key and the optional header, and returns the reply unconverted.
            api.getUserLists(key, bearer)
        }
    }

    suspend fun fetchTodayCalendar(token: OAuthToken): List<CalendarMovie> {
        return executeLogged {
            // The start date is today's date in ISO form, taken from the system clock in the
            // default time zone.
            api.getMyMovieCalendar(LocalDate.now().toString(), "Bearer ${token.accessToken}").movies
        }
    }

    suspend fun fetchTodayShowCalendar(token: OAuthToken): List<CalendarShow> {
        return executeLogged {
            // Same date rule as fetchTodayCalendar, read from the show calendar.
            api.getMyShowCalendar(LocalDate.now().toString(), "Bearer ${token.accessToken}").shows
        }
    }

    suspend fun getTranslation(item: ItemRef, language: String): Translation {
        // An empty reply and a 404 both end in Translation.EMPTY rather than null, so callers
        // always get a value. Other failures are reported and thrown.
        return executeOrNullOn404 {
            api.getMovieTranslations(item.id, language).firstOrNull()
        } ?: Translation.EMPTY
    }

    /** An episode's title and overview in the language, or null when Trakt has none. */
    suspend fun fetchTranslation(show: MovieKey, season: Int, number: Int, language: String): Translation? =
        executeOrNullOn404 { service.getEpisodeTranslations(show.id, season, number, language).firstOrNull() }

    /** The episodes of a season. */
    suspend fun fetchSeasonEpisodes(show: MovieKey, season: Int): List<Episode> = executeLogged { service.getItemDetails(show.id, season) }

    /** The titles and overviews of a season's episodes in the language, by episode number, where Trakt has them. */
    suspend fun fetchEpisodeStills(show: MovieKey, season: Int, language: String) = SparseArray<Translation>().apply {
        // Runs sequentially: one request for the season's episodes, then one translation request
        // per episode. Episodes with no translation, or with a 404, leave no entry. For example,
        // episodes 1 to 3 with a translation only for 2 give an array holding key 2 alone. A 404
        // on the episode list itself is not caught and throws.
        fetchSeasonEpisodes(show, season).forEach { episode -> fetchTranslation(show, season, episode.number, language)?.let { put(episode.number, it) } }
    }

    /** A page of the shows Trakt finds like the given one. */
    suspend fun fetchRelatedShows(show: MovieKey, page: Int): ItemsWithPaging<Medium> = executeLogged {
        val response = service.getRelatedShows(show.id, page)
        // A failed status throws before the headers are read. The body is the list of shows
        // itself.
        if (!response.isSuccessful) throw HttpException(response)
        ItemsWithPaging(response.body()!!, page, response.headers()["x-pagination-page-count"]!!.toInt(), response.headers()["x-pagination-item-count"]!!.toInt())
    }

    /** A user's numbers: movies, shows and episodes watched and rated. */
    suspend fun fetchUserStats(slug: String, token: OAuthToken?): TraktUserStats = executeLogged { service.getUserStats(slug, bearer(token)) }

    /** A person, by Trakt slug. */
    suspend fun fetchPerson(slug: String): Person = executeLogged { service.getPerson(slug) }

    /** The movies a person played in (the person screen keeps them as its "show" credits). */
    suspend fun fetchPersonShowCredits(personId: Int): List<app.model.TitleDetails> =
        executeLogged { service.getPersonMovies(personId).cast.orEmpty().mapNotNull { it.movie } }

    /** The shows a person played in. */
    suspend fun fetchPersonMovieCredits(personId: Int): List<app.model.Show> =
        executeLogged { service.getPersonShows(personId).cast.orEmpty().mapNotNull { it.show } }

    suspend fun getShowTranslation(show: MovieKey, language: String): Translation {
        return executeOrNullOn404 {
            // Same fallback to Translation.EMPTY as getTranslation, read from the show's
            // translations.
            api.getShowTranslations(show.id, language).firstOrNull()
        } ?: Translation.EMPTY
    }

    /** The movies or shows on a user's list, by the list's slug or id. */
    suspend fun getListItems(userSlug: String, list: String, token: OAuthToken?): List<Medium> = executeLogged {
        // Requests the kinds "movie,show" and drops the entries whose toModel gives null.
        api.getUserListItems(userSlug, list, "movie,show", bearer(token)).mapNotNull { it.toModel() }
    }

    /** The movie or show IMDb knows by this id, as Trakt has it; null when Trakt has none. */
    suspend fun searchByImdb(imdbId: String): Any? = executeOrNullOn404 {
        // Returns the first result's value whatever its kind. movieByImdbId and showByImdbId
        // narrow it with as?.
        api.searchById("imdb", imdbId).results.firstOrNull()?.value
    }

    /** When the user last watched anything, or null for an empty history. */
    suspend fun getLastWatchedAt(userSlug: String, token: OAuthToken?): ZonedDateTime? = executeLogged {
        // Reads only page 1 of the history and takes its first entry's watchedAt.
        api.getUserHistory(userSlug, 1, bearer(token)).firstOrNull()?.watchedAt
    }

    /** One page of Trakt's trending movies or shows; type is "movies" or "shows". */
    suspend fun getTrendingMedia(type: String, page: Int) = executeLogged { api.getTrendingPage(type, page).toMediaPage(page) }

    /** One page of this week's most collected movies or shows. */
    suspend fun getCollectedMedia(type: String, page: Int) = executeLogged { api.getCollectedPage(type, page).toMediaPage(page) }

    /**
     * Shared by getTrendingMedia and getCollectedMedia. It checks the status first, converts the
     * entries with toModel while dropping nulls, and reads both pagination headers.
     */
    private fun Response<List<MediaEntry>>.toMediaPage(page: Int): ItemsWithPaging<Medium> {
        if (!isSuccessful) throw HttpException(this)
        return ItemsWithPaging(
            body()!!.mapNotNull { it.toModel() }, page,
            headers()["x-pagination-page-count"]!!.toInt(), headers()["x-pagination-item-count"]!!.toInt()
        )
    }

    private suspend fun fetchEpisodeNumber(show: MovieKey, season: Int, episode: Int): Any? {
        return executeOrNullOn404 {
            // Null on a 404; any other failure is reported and rethrown.
            api.getEpisode(show.id, season, episode)
        }
    }

    suspend fun fetchShowWatchedProgress(show: MovieKey, token: OAuthToken, flag: Boolean): Any? {
        return executeLogged {
            // flag is passed through unchanged along with the show's id.
            api.getShowWatchedProgress(show.id, "Bearer ${token.accessToken}", flag)
        }
    }

    suspend fun fetchWatchlistShows(token: OAuthToken): List<Any?> {
        return executeLogged {
            // Unwraps the reply to its shows list.
            api.getWatchlistShows("Bearer ${token.accessToken}").shows
        }
    }

    // Looks up an IMDb id and returns the first match's type and value.
    private suspend fun fetchImdbPair(imdbId: String): Any? {
        // Pairs the first result's type with its value. It yields null when there are no results
        // or on a 404.
        return executeOrNullOn404 {
            api.searchEpisodes("imdb", imdbId).results
                .firstOrNull()
                ?.let { entry ->
                    entry.type to entry.value
                }
        }
    }


    // Media and grouping types for Trakt API

    suspend fun getCalendar(token: AuthToken) = executeLogged {
        // Starts the calendar at today's date from the system clock.
        api.getCalendar(LocalDate.now().toString(), "Bearer ${token.accessToken}").items
    }

    suspend fun getShow(showId: TraktShowId) = executeLogged {
        api.getShow(showId.id)
    }

    suspend fun getWatchlist(token: AuthToken) = executeLogged {
        api.getWatchlist("Bearer ${token.accessToken}").items
    }

    suspend fun getNextEpisode(showId: TraktShowId) = executeOrNullOn404 {
        // A 204 reply gives null explicitly; any other reply returns its body.
        val response = api.getNextEpisode(showId.id)
        // 204 No Content means there is nothing to return
        if (response.code() == 204) null else response.body()
    }

    suspend fun getGenres() = executeLogged {
        // Unwraps the genres reply to its items.
        api.getGenres().items
    }

    suspend fun updateShow(showId: TraktShowId, values: Map<String, Any?>, token: AuthToken) = executeLogged {
        // values goes out as given, and the checked Response is returned.
        invokeChecked { api.updateShow(showId.id, values, "Bearer ${token.accessToken}") }
    }

    suspend fun getEpisode(showId: TraktShowId, season: Int, episode: Int, extended: String) = executeOrNullOn404 {
        // Null when the reply list is empty or the server answers 404. episodeOf calls this with
        // "full".
        api.getEpisodes(showId.id, season, episode, extended).firstOrNull()
    }

    suspend fun getWatcherCount(showId: TraktShowId) = executeLogged {
        // Of the show's stats only the watcher count is kept.
        api.getShowStats(showId.id).watchers
    }

    suspend fun getList(slug: String, token: AuthToken?) = executeOrNullOn404 {
        // The token is optional, and a 404 yields null.
        api.getList(slug, token?.let { "Bearer ${it.accessToken}" })
    }

    suspend fun sync(body: SyncRequest, token: AuthToken) = executeLogged {
        // Returns the checked Response, so a non-2xx sync throws after being reported.
        invokeChecked { api.sync(body, "Bearer ${token.accessToken}") }
    }

    suspend fun addToHistory(items: List<TraktId>, token: AuthToken) {
        executeLogged {
            // All ids go in one ItemListRequest, and the response is dropped.
            invokeChecked { api.addToHistory(ItemListRequest(items), "Bearer ${token.accessToken}") }
        }
    }

    suspend fun getLists(token: AuthToken) = executeLogged {
        // Unwraps the reply to its items.
        api.getLists("Bearer ${token.accessToken}").items
    }

    suspend fun getRatings(traktId: TraktId) = executeLogged {
        // TraktMovieId and TraktShowId are the MovieKey and ShowKey imports under aliases. A movie
        // id reads "movies" ratings and a show id reads "shows" ratings. Any other TraktId kind
        // throws IllegalArgumentException naming its class, which executeLogged reports.
        when (traktId) {
            is TraktMovieId -> api.getRatings("movies", traktId.id)
            is TraktShowId -> api.getRatings("shows", traktId.id)
            else -> throw IllegalArgumentException("Unhandled trakt ID " + traktId.javaClass.simpleName)
        }
    }

    suspend fun getItems(id: String, type: ListItem.Type, page: Int, token: AuthToken) = executeLogged {
        // Maps the item type to its path segment. This when covers every ListItem.Type value
        // without an else.
        val path = when (type) {
            ListItem.Type.MOVIE -> "movies"
            ListItem.Type.SHOW -> "shows"
            ListItem.Type.SEASON -> "seasons"
            ListItem.Type.EPISODE -> "episodes"
            ListItem.Type.CUSTOM_LIST -> "lists"
        }
        val response = api.getItems(id, path, page, "Bearer ${token.accessToken}")
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        // Both pagination headers must be present and numeric: a missing one throws
        // NullPointerException, a non-numeric one NumberFormatException. For example, page 2 with
        // header values 5 and 93 gives ItemsWithPaging(items, 2, 5, 93).
        val pageCount = Integer.parseInt(response.headers()["x-pagination-page-count"]!!)
        val itemCount = Integer.parseInt(response.headers()["x-pagination-item-count"]!!)
        ItemsWithPaging(response.body()!!.items, page, pageCount, itemCount)
    }

    suspend fun removeFromHistory(items: List<TraktId>, token: AuthToken) {
        executeLogged {
            invokeChecked { api.removeFromHistory(ItemListRequest(items), "Bearer ${token.accessToken}") }
        }
    }

    suspend fun getUserLists(userId: String, token: AuthToken?) = executeLogged {
        // Passes the optional header and unwraps each entry to its list.
        traktClient.getUserLists(userId, token?.let { "Bearer " + it.accessToken }).map { it.list }
    }

    suspend fun getListDetails(id: String) = executeOrNullOn404 {
        // Null on a 404; no token is sent.
        traktClient.getListDetails(id)
    }

    /** The kinds a text search can look for, under Trakt's names. */
    enum class SearchType(val key: String) { MOVIE("movie"), SHOW("show"), EPISODE("episode"), PERSON("person"), CUSTOM_LIST("list") }

    /** A text search over the given kinds; each hit keeps its score, in Trakt's order. */
    suspend fun search(types: Set<SearchType>, query: String): List<SearchResult> = executeLogged {
        // Only page 1 is fetched. The keys are joined with commas in the set's iteration order, so
        // {MOVIE, CUSTOM_LIST} sends "movie,list". Hits whose toSearchResult is null are dropped.
        service.searchPage(types.joinToString(",") { it.key }, query, 1).results.mapNotNull { it.toSearchResult() }
    }

    suspend fun searchLists(query: String, page: Int) = executeLogged {
        val response = traktClient.searchLists(query, page)
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        // The page's results come from the body, and the totals come from the headers after the
        // status check.
        ItemsWithPaging(response.body()!!.results, page, pageCount, itemCount)
    }

    suspend fun addItemsToWatchlist(items: List<MediaItem>, token: AuthToken) = executeLogged {
        invokeChecked {
            // All items go in one checked watchlist request.
            traktClient.addToWatchlist(items, "Bearer " + token.accessToken)
        }
    }

    suspend fun getUserCollaborations(userId: String, token: AuthToken?) = executeLogged {
        // Same unwrapping of each entry to its list as getUserLists.
        traktClient.getUserCollaborations(userId, token?.let { "Bearer " + it.accessToken }).map { it.list }
    }

    suspend fun getMovieLists(id: String) = executeLogged {
        traktClient.getMovieLists(id).items
    }

    suspend fun getShowLists(id: String) = executeLogged {
        traktClient.getShowLists(id).items
    }

    suspend fun createList(name: String, token: AuthToken) = executeLogged {
        // The body is built from the name alone.
        traktClient.createList(CreateListBody(name), "Bearer " + token.accessToken)
    }

    suspend fun getLikedLists(userId: String, token: AuthToken) = executeLogged {
        // A token is required, and each entry is unwrapped to its list.
        traktClient.getLikedLists(userId, "Bearer " + token.accessToken).map { it.list }
    }

    suspend fun getEpisodeLists(id: String) = executeLogged {
        traktClient.getEpisodeLists(id).items
    }

    /** One page of a list's items of every kind, with the page count. */
    private suspend fun fetchListItemsPage(listId: Int, page: Int, token: AuthToken?): Pair<List<MediaEntry>, Int> {
        // The list id goes out as a string, and all four kinds are requested. A null token gives a
        // null header.
        val response = service.getItems(listId.toString(), "movie,show,season,episode", page, token?.let { "Bearer ${it.accessToken}" })
        if (!response.isSuccessful) throw HttpException(response)
        return response.body()!!.items to response.headers()["x-pagination-page-count"]!!.toInt()
    }

    /** The entries on every list of the user's first page of lists. */
    suspend fun getUserListsEntries(token: AuthToken) =
        getUserLists(1, token).items.flatMap { getAllListItems(it, token) }

    suspend fun getAllListItems(list: CustomList, token: AuthToken?) = executeLogged {
        // Page 1 decides the page count. With one page its items are returned as they are.
        val (items, pageCount) = fetchListItemsPage(list.id, 1, token)
        if (pageCount <= 1) {
            return@executeLogged items
        }
        // The LinkedHashSet keeps first-seen order. For example, pages [x, y] and [y, z] give [x,
        // y, z].
        val allItems = LinkedHashSet(items)
        // Remaining pages are loaded concurrently and merged without duplicates
        coroutineScope {
            (2..pageCount).map { page ->
                async { fetchListItemsPage(list.id, page, token).first }
            }.awaitAll().forEach { allItems.addAll(it) }
        }
        allItems.toList()
    }

    suspend fun addToList(item: MediaItem, listId: String, token: AuthToken) {
        executeLogged {
            invokeChecked {
                // Adds one item to the list with the given id in a checked request.
                traktClient.addToList(listId, item, "Bearer " + token.accessToken)
            }
        }
    }

    suspend fun getMyLists(token: AuthToken) = executeLogged {
        // A token is required, and the reply is unwrapped to its items.
        traktClient.getMyLists("Bearer " + token.accessToken).items
    }

    suspend fun discover(filter: DiscoverFilter) = executeLogged {
        // The DiscoverFilter extensions turn each part of the filter into its query parameter.
        val response = traktClient.discover(
            filter.page,
            filter.typesParam(),
            filter.genresParam(),
            filter.yearsParam(),
            filter.ratingsParam()
        )
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        // With ALL_OF every requested genre must be present on the item
        val items = if (filter.genreMatch == GenreMatch.ALL_OF) {
            response.body()!!.results.filter { it.genres.containsAll(filter.genres) }
        } else {
            response.body()!!.results
        }
        ItemsWithPaging(items, filter.page, pageCount, itemCount)
    }

    open suspend fun fetchAuthenticated(token: OAuthToken): Any? = executeLogged {
        // Only the user part of the settings reply is returned.
        api.getUserSettings("Bearer ${token.accessToken}").user
    }

    /**
     * token!! makes a null token throw NullPointerException inside executeLogged, which reports
     * it. The string and boolean arguments go to syncItemsCoroutine in order.
     */
    open suspend fun fetchWithOptions(
        s1: String,
        s2: String,
        s3: String,
        s4: String,
        z1: Boolean,
        z2: Boolean,
        token: OAuthToken?
    ): Any? = executeLogged { invokeChecked { syncItemsCoroutine(s1, s2, s3, s4, z1, z2, token!!) } }

    open suspend fun fetchDetailsById(key: MovieKey): Any? = executeOrNullOn404 {
        val response = api.getLastEpisode(key.id)
        // A 204 reply maps to null, and a 404 maps to null through executeOrNullOn404.
        if (response.code() == 204) null else response.body()
    }

    open suspend fun fetchPagedMedia(params: PopularShowsParams): Any? = executeLogged {
        val response = api.getWeeklyShows(
            params.page,
            params.yearRange(),
            params.ratingRange(),
            params.runtimeRange(),
            params.genreQuery(),
            params.networkQuery
        )
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        val body = response.body()
        // ALL_OF keeps only the shows that carry every requested genre
        val filtered = if (params.genresSearchMethod == GenresSearchMethod.ALL_OF) {
            // Same page-only genre filter as discover, with the kept shows copied into a new
            // ArrayList.
            body!!.shows.filterTo(ArrayList()) { it.genres.containsAll(params.genres) }
        } else {
            body!!.shows
        }
        ItemsWithPaging(filtered, params.page, pageCount, itemCount)
    }

    open suspend fun fetchByTitle(title: String, token: OAuthToken?): Any? = executeLogged {
        // Searches by title with an optional header, and returns the reply unconverted.
        api.searchByQuery(title, token?.let { "Bearer ${it.accessToken}" })
    }


    /**
     * Each open member in this block forwards its arguments unchanged to the private Impl function
     * of the same name further down.
     */
    open suspend fun fetchDetails(id: Int, token: OAuthToken): Any? = fetchDetailsImpl(id, token)
    open suspend fun fetchCredits(id: Int, token: OAuthToken): Any? = fetchCreditsImpl(id, token)
    open suspend fun fetchItemSection(key: MovieKey, id: Int, section: String): Any? = fetchItemSectionImpl(key, id, section)
    open suspend fun fetchRecommendations(id: Int, token: OAuthToken): Any? = fetchRecommendationsImpl(id, token)
    open suspend fun searchByQuery(query: String, type: String, token: OAuthToken?): Any? = searchByQueryImpl(query, type, token)
    open suspend fun fetchLatest(id: Int): Any? = fetchLatestImpl(id)
    open suspend fun fetchItemAt(key: MovieKey, index: Int, section: String): Any? = fetchItemAtImpl(key, index, section)
    open suspend fun searchPeople(query: String, type: String, token: OAuthToken?): Any? = searchPeopleImpl(query, type, token)
    open suspend fun fetchListPage(page: Int, sort: String, flag: Boolean, token: OAuthToken?): Any? = fetchListPageImpl(page, sort, flag, token)
    open suspend fun fetchNamedList(id: Int, name: String): Any? = fetchNamedListImpl(id, name)
    open suspend fun fetchItemStatus(key: MovieKey): Any? = fetchItemStatusImpl(key)
    open suspend fun fetchPersonCredits(showId: ShowId, token: OAuthToken?): Any? = fetchPersonCreditsImpl(showId, token)
    open suspend fun updateItemState(item: MediaIdentifier, state: String, flag: Boolean, token: OAuthToken?): Any? = updateItemStateImpl(item, state, flag, token)
    open suspend fun fetchFavorites(ref: ItemRef): Any? = fetchFavoritesImpl(ref)
    open suspend fun fetchByName(name: String, token: OAuthToken?): Any? = fetchByNameImpl(name, token)
    open suspend fun fetchWithFilter(query: String, filter: ItemRef): Any? = fetchWithFilterImpl(query, filter)
    open suspend fun fetchAllByIds(ids: List<Any>, token: OAuthToken?): Any? = fetchAllByIdsImpl(ids, token)
    open suspend fun fetchTokenInfo(token: String): Any? = fetchTokenInfoImpl(token)
    open suspend fun fetchCount(id: Int): Any? = fetchCountImpl(id)
    open suspend fun fetchByKey(key: String): Any? = fetchByKeyImpl(key)
    open suspend fun fetchLists(ids: List<Any>, token: OAuthToken?): Any? = fetchListsImpl(ids, token)
    open suspend fun deleteByKey(key: String): Any? = deleteByKeyImpl(key)
    open suspend fun removeById(id: Int): Any? = removeByIdImpl(id)
    open suspend fun fetchSession(code: String): Any? = fetchSessionImpl(code)
    open suspend fun updateListItems(listId: String, size: Int, items: List<Any>, token: OAuthToken?): Any? = updateListItemsImpl(listId, size, items, token)
    open suspend fun fetchSummary(id: Int): Any? = fetchSummaryImpl(id)
    open suspend fun fetchMediaPage(media: MediaIdentifier, filter: CommentsFilter, page: Int, token: OAuthToken?): Any? = fetchMediaPageImpl(media, filter, page, token)
    open suspend fun fetchRating(id: Int): Any? = fetchRatingImpl(id)
    open suspend fun fetchWatchlist(items: List<Any>, token: OAuthToken?): Any? = fetchWatchlistImpl(items, token)
    open suspend fun fetchAccount(token: OAuthToken?): Any? = fetchAccountImpl(token)
    open suspend fun fetchByMediaRef(ref: MediaRef, token: OAuthToken?): Any? = fetchByMediaRefImpl(ref, token)
    open suspend fun fetchKeywords(slug: String, page: Int): Any? = fetchKeywordsImpl(slug, page)
    open suspend fun fetchProfile(token: OAuthToken?): Any? = fetchProfileImpl(token)
    open suspend fun fetchHistory(items: List<Any>, token: OAuthToken?): Any? = fetchHistoryImpl(items, token)
    open suspend fun fetchTrendingSearch(type: String, query: String, token: OAuthToken?): Any? = fetchTrendingSearchImpl(type, query, token)
    open suspend fun fetchAllLists(token: OAuthToken?): Any? = fetchAllListsImpl(token)
    open suspend fun fetchByIdSet(ids: Set<Any>, type: String): Any? = fetchByIdSetImpl(ids, type)
    open suspend fun fetchPopular(token: OAuthToken?): Any? = fetchPopularImpl(token)
    open suspend fun fetchByRegion(region: String, page: Int, token: OAuthToken?): Any? = fetchByRegionImpl(region, page, token)
    open suspend fun fetchPagedFeed(token: OAuthToken?, page: Int): Any? = fetchPagedFeedImpl(token, page)
    open suspend fun searchCollections(query: String, type: String, token: OAuthToken?): Any? = searchCollectionsImpl(query, type, token)
    open suspend fun fetchTrending(token: OAuthToken?): Any? = fetchTrendingImpl(token)
    open suspend fun fetchReviews(slug: String, token: OAuthToken?): Any? = fetchReviewsImpl(slug, token)
    open suspend fun fetchUpcoming(token: OAuthToken?, page: Int): Any? = fetchUpcomingImpl(token, page)
    open suspend fun fetchVideos(key: MovieKey, language: String): Any? = fetchVideosImpl(key, language)
    open suspend fun fetchNowPlaying(ref: ItemRef, token: OAuthToken?): Any? = fetchNowPlayingImpl(ref, token)
    open suspend fun fetchSimilar(type: String, id: String, token: OAuthToken?): Any? = fetchSimilarImpl(type, id, token)
    open suspend fun setFavorite(key: MovieKey, token: OAuthToken?, flag: Boolean): Any? = setFavoriteImpl(key, token, flag)
    open suspend fun fetchImages(id: Int, token: OAuthToken?): Any? = fetchImagesImpl(id, token)
    open suspend fun fetchTopRated(type: String, token: OAuthToken?): Any? = fetchTopRatedImpl(type, token)
    open suspend fun fetchByCategory(ref: ItemRef, category: String): Any? = fetchByCategoryImpl(ref, category)
    open suspend fun fetchExternalIds(type: String, id: String, token: OAuthToken?): Any? = fetchExternalIdsImpl(type, id, token)
    open suspend fun fetchRange(key: MovieKey, from: Int, to: Int): Any? = fetchRangeImpl(key, from, to)
    open suspend fun fetchConfiguration(token: OAuthToken?): Any? = fetchConfigurationImpl(token)
    open suspend fun fetchGenreList(token: OAuthToken?): Any? = fetchGenreListImpl(token)
    open suspend fun fetchMany(ids: List<Any>, token: OAuthToken?): Any? = fetchManyImpl(ids, token)
    open suspend fun fetchByRequest(request: ShowId): Any? = fetchByRequestImpl(request)
    open suspend fun fetchNotifications(token: OAuthToken?): Any? = fetchNotificationsImpl(token)
    open suspend fun fetchOnAir(ref: ItemRef): Any? = fetchOnAirImpl(ref)
    open suspend fun addItemsToList(listId: String, position: Int, items: List<Any>, token: OAuthToken?): Any? = addItemsToListImpl(listId, position, items, token)
    open suspend fun fetchCertifications(type: String): Any? = fetchCertificationsImpl(type)
    open suspend fun fetchWatchProviders(token: OAuthToken?): Any? = fetchWatchProvidersImpl(token)
    open suspend fun fetchStatus(key: MovieKey): Any? = fetchStatusImpl(key)
    open suspend fun postRating(key: MovieKey, body: Map<String, Any>, token: OAuthToken?): Any? = postRatingImpl(key, body, token)
    open suspend fun fetchCountries(token: OAuthToken?): Any? = fetchCountriesImpl(token)
    open suspend fun fetchState(key: MovieKey): Any? = fetchStateImpl(key)
    open suspend fun fetchConfig(): Any? = fetchConfigImpl()
    open suspend fun fetchSearchResults(request: SearchRequest, token: OAuthToken?): Any? = fetchSearchResultsImpl(request, token)
    open suspend fun fetchByList(items: List<Any>, token: OAuthToken?): Any? = fetchByListImpl(items, token)
    open suspend fun fetchPageOfItems(key: MovieKey, page: Int, size: Int, sort: String): Any? = fetchPageOfItemsImpl(key, page, size, sort)
    open suspend fun fetchEpisodes(key: MovieKey): Any? = fetchEpisodesImpl(key)
    open suspend fun fetchByPath(path: String, token: OAuthToken?): Any? = fetchByPathImpl(path, token)
    open suspend fun fetchLanguages(token: OAuthToken?): Any? = fetchLanguagesImpl(token)
    open suspend fun fetchCast(id: TraktId): Any? = fetchCastImpl(id)
    open suspend fun fetchRelated(slug: String, type: MediaIdentifier.MediaType, page: Int, token: OAuthToken?): Any? = fetchRelatedImpl(slug, type, page, token)
    open suspend fun fetchMultiple(ids: List<Any>, token: OAuthToken?): Any? = fetchMultipleImpl(ids, token)
    open suspend fun fetchSeasons(slug: String, token: OAuthToken?): Any? = fetchSeasonsImpl(slug, token)
    open suspend fun fetchMetadata(key: String): Any? = fetchMetadataImpl(key)
    open suspend fun fetchPageByName(name: String, page: Int): Any? = fetchPageByNameImpl(name, page)
    open suspend fun fetchTags(type: String): Any? = fetchTagsImpl(type)
    open suspend fun fetchBatch(items: List<Any>, token: OAuthToken?): Any? = fetchBatchImpl(items, token)
    open suspend fun fetchCollection(id: String, token: OAuthToken?): Any? = fetchCollectionImpl(id, token)
    open suspend fun fetchLinks(key: String): Any? = fetchLinksImpl(key)
    open suspend fun fetchExtras(key: String): Any? = fetchExtrasImpl(key)
    open suspend fun fetchNetworks(type: String, token: OAuthToken?): Any? = fetchNetworksImpl(type, token)
    open suspend fun fetchSearchSuggestions(query: String): Any? = fetchSearchSuggestionsImpl(query)
    open suspend fun fetchByFilter(user: TraktUser, token: OAuthToken?): Any? = fetchByFilterImpl(user, token)
    open suspend fun fetchSortedItems(medium: Medium, sort: String, token: OAuthToken?): Any? = fetchSortedItemsImpl(medium, sort, token)
    open suspend fun fetchSessionInfo(token: OAuthToken?): Any? = fetchSessionInfoImpl(token)
    open suspend fun fetchPopularMovies(params: PopularMoviesParams): Any? = fetchPopularMoviesImpl(params)
    open suspend fun fetchAllAccounts(token: OAuthToken?): Any? = fetchAllAccountsImpl(token)
    open suspend fun fetchById(id: Int, token: OAuthToken?): Any? = fetchByIdImpl(id, token)
    open suspend fun fetchNumbered(key: MovieKey, number: Int): Any? = fetchNumberedImpl(key, number)
    open suspend fun fetchFiltered(ref: ItemRef, token: OAuthToken?): Any? = fetchFilteredImpl(ref, token)

    // ---- the calls of the repositories that no part held ----

    suspend fun addMoviesToHistory(watched: List<Pair<TraktId, ZonedDateTime>>, token: AuthToken) = executeLogged {
        // Each pair is an id and its watch time. All of them go out together as one
        // WatchedHistory, and the reply is not checked.
        service.addWatchedHistory(WatchedHistory(watched), "Bearer ${token.accessToken}")
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun getWatchedMovieIds(token: AuthToken) = executeLogged {
        // The cast to Set<ItemRef> is unchecked, so an element of another type only fails where it
        // is used.
        service.getWatchedMovieIds("Bearer ${token.accessToken}").ids as Set<ItemRef>
    }

    suspend fun getWatchedMovies(token: AuthToken) = executeLogged {
        // Unwraps the reply to its movies list.
        service.getWatchedMovies("Bearer ${token.accessToken}").movies
    }

    suspend fun getUserSeenStatus(username: String, movie: TraktId) = executeLogged {
        // Looks the movie up in the named user's history without a token, and keeps only the seen
        // status.
        service.getUserMovieHistory(username, movie.id).seenStatus
    }

    suspend fun postWatchedEpisodes(show: TraktId, episodes: Map<Int, List<Pair<Int, ZonedDateTime>>>, token: AuthToken) = executeLogged {
        // For each season, toMap keeps the last time given for a repeated episode number. For
        // example, season 1 with [(1, t1), (2, t2), (1, t3)] gives {1: t3, 2: t2}.
        val watchedAt = episodes.mapValues { (_, watched) -> watched.toMap() }
        // The episode sets are the keys of those maps, so the example above gives season 1 the set
        // {1, 2}.
        val history = TraktShowHistory(MovieKey(show.id), watchedAt.mapValues { (_, watched) -> watched.keys }, watchedAt)
        // The body is required on the successful reply; a missing one throws NullPointerException,
        // which executeLogged reports.
        invokeChecked { service.addHistoryEpisodes(history, "Bearer ${token.accessToken}") }.body()!!
    }

    suspend fun postSeasonEpisodes(seasons: List<Pair<TraktId, Int>>, token: AuthToken) = executeLogged {
        // Sends one request per pair, in order. A failure stops the loop, and the seasons before
        // it stay sent.
        for ((show, season) in seasons) {
            // Each season goes out with an empty episode set.
            invokeChecked { service.addHistoryEpisodes(TraktShowHistory(MovieKey(show.id), mapOf(season to emptySet())), "Bearer ${token.accessToken}") }
        }
    }

    suspend fun postWatchlist(request: ShowListRequest, token: AuthToken) = executeLogged {
        // The reply is returned without a status check.
        service.addShowsToWatchlist(request, "Bearer ${token.accessToken}")
    }

    suspend fun removeShowsFromWatchlist(request: ShowListRequest, token: AuthToken) {
        // The request goes out unchanged in a checked call; removeShowsFromHistory below does the
        // same.
        executeLogged { invokeChecked { service.removeShowsFromWatchlist(request, "Bearer ${token.accessToken}") } }
    }

    suspend fun removeShowsFromHistory(request: ShowListRequest, token: AuthToken) {
        executeLogged { invokeChecked { service.removeShowsFromHistory(request, "Bearer ${token.accessToken}") } }
    }

    suspend fun postWatchedShows(shows: List<app.model.Show>, token: AuthToken) = executeLogged {
        // Only the shows' Trakt ids are sent, and the body of the successful reply is required.
        invokeChecked { service.addHistoryShows(ShowListRequest(shows.map { it.traktId }), "Bearer ${token.accessToken}") }.body()!!
    }

    suspend fun getWatchlistSummary(token: AuthToken) = executeLogged {
        // Keeps only the ratings from the reply.
        service.getShowRatings("Bearer ${token.accessToken}").ratings
    }

    suspend fun getWatchedShows(token: AuthToken) = executeLogged {
        service.getWatchedShows("Bearer ${token.accessToken}").shows
    }

    /** A 409 reply, a check-in already running, comes back as an HttpException. */
    suspend fun checkIn(item: Medium, message: String?, token: AuthToken) = executeLogged {
        // Only an Episode is checked in as "episode"; every other Medium is sent as "movie".
        val type = if (item is Episode) "episode" else "movie"
        invokeChecked { service.checkIn(CheckInRequest(type, item.traktId, message), "Bearer ${token.accessToken}") }
    }

    // ---- the work behind the open calls above ----

    private fun bearer(token: OAuthToken?) = token?.let { "Bearer ${it.accessToken}" }

    /**
     * Null on a 404; any other failure is reported and rethrown.
     */
    private suspend fun fetchDetailsImpl(id: Int, token: OAuthToken) = executeOrNullOn404 { service.getMovie(id) }
    private suspend fun fetchCreditsImpl(id: Int, token: OAuthToken) = executeLogged { service.getMoviePeople(id) }
    private suspend fun fetchItemSectionImpl(key: MovieKey, id: Int, section: String) = executeLogged { service.getSeasonSection(key.id, id, section) }
    /**
     * bearer(token)!! requires a token, so a null token throws NullPointerException, which is
     * reported.
     */
    private suspend fun fetchRecommendationsImpl(id: Int, token: OAuthToken) = executeLogged { service.getRecommendations(bearer(token)!!).items }
    /**
     * Only page 1 is read, and the results are kept unconverted.
     */
    private suspend fun searchByQueryImpl(query: String, type: String, token: OAuthToken?) = executeLogged { service.searchPage(type, query, 1).results }
    private suspend fun fetchLatestImpl(id: Int) = executeOrNullOn404 { service.getLastEpisode(id).body() }
    private suspend fun fetchItemAtImpl(key: MovieKey, index: Int, section: String) = executeLogged { service.getNumberedChildren(key.id, index, section).items }
    /**
     * Reads the lists of the user named by query and keeps those whose slug equals type.
     */
    private suspend fun searchPeopleImpl(query: String, type: String, token: OAuthToken?) = executeLogged { traktClient.getUserLists(query, bearer(token)).map { it.list }.filter { it.slug == type } }
    private suspend fun fetchListPageImpl(page: Int, sort: String, flag: Boolean, token: OAuthToken?) = executeLogged {
        // sort selects the list type for getListsByType. A failed status throws before the headers
        // are read.
        val response = service.getListsByType(sort, page)
        if (!response.isSuccessful) throw HttpException(response)
        ItemsWithPaging(response.body()!!.lists, page, response.headers()["x-pagination-page-count"]!!.toInt(), response.headers()["x-pagination-item-count"]!!.toInt())
    }
    private suspend fun fetchNamedListImpl(id: Int, name: String) = executeOrNullOn404 { service.getUserList(id.toString(), name) }
    private suspend fun fetchItemStatusImpl(key: MovieKey) = executeLogged { service.getSessionInfo(key.id) }
    private suspend fun fetchPersonCreditsImpl(showId: ShowId, token: OAuthToken?) = executeLogged { service.getShowPeople(showId.id) }
    private suspend fun updateItemStateImpl(item: MediaIdentifier, state: String, flag: Boolean, token: OAuthToken?) = executeLogged {
        val request = ItemListRequest(listOf(item.traktId))
        // flag true adds the item's Trakt id to favorites and false removes it; either way it is
        // one checked request.
        invokeChecked { if (flag) service.addFavorites(request, bearer(token)) else service.removeFavorites(request, bearer(token)) }
    }
    private suspend fun fetchFavoritesImpl(ref: ItemRef) = executeLogged { traktClient.getMovieLists(ref.id.toString()).items }
    private suspend fun fetchByNameImpl(name: String, token: OAuthToken?) = executeOrNullOn404 { service.getUser(name, bearer(token)) }
    private suspend fun fetchWithFilterImpl(query: String, filter: ItemRef) = executeLogged {
        // Searches without a header and keeps the results whose value is a Medium with the same
        // Trakt id as filter.
        service.searchByQuery(query, null).results.filter { (it.value as? Medium)?.traktId?.id == filter.id }
    }
    /**
     * Sends one request per id, in order. A 404 on any id throws, since executeLogged does not map
     * it to null.
     */
    private suspend fun fetchAllByIdsImpl(ids: List<Any>, token: OAuthToken?) = executeLogged { ids.map { service.getMovie(it.toString()) } }
    private suspend fun fetchTokenInfoImpl(token: String) = executeLogged { service.getUserSettings("Bearer $token").user }
    private suspend fun fetchCountImpl(id: Int) = executeLogged { service.getShowStats(id).watchers }
    private suspend fun fetchByKeyImpl(key: String) = executeOrNullOn404 { service.getBySlug(key) }
    /**
     * Concatenates the movie lists of each id, in id order.
     */
    private suspend fun fetchListsImpl(ids: List<Any>, token: OAuthToken?) = executeLogged { ids.flatMap { traktClient.getMovieLists(it.toString()).items } }
    private suspend fun deleteByKeyImpl(key: String) = executeLogged { invokeChecked { service.deleteList("me", key, "") } }
    private suspend fun removeByIdImpl(id: Int) = executeLogged { invokeChecked { service.removeMovieRecommendation(id, "") } }
    /**
     * Exchanges the code through an AuthCodeRequest, and returns the reply unchanged.
     */
    private suspend fun fetchSessionImpl(code: String) = executeLogged { service.exchangeCode(AuthCodeRequest(code)) }
    private suspend fun updateListItemsImpl(listId: String, size: Int, items: List<Any>, token: OAuthToken?) = executeLogged {
        // Every item must be a MovieKey or the cast throws ClassCastException. token!! requires a
        // token.
        BearerStringIntListCall(this, listId, size, items.map { it as MovieKey }, token!!)()
    }
    private suspend fun fetchSummaryImpl(id: Int) = executeOrNullOn404 { service.getShow(id) }
    /**
     * Maps each identifier kind to its comment target. Movies and shows are keyed by their Trakt
     * id wrapped in a MovieKey, seasons and episodes by show id and numbers, and lists by user and
     * list slug. loadComments then makes the request.
     */
    private suspend fun fetchMediaPageImpl(media: MediaIdentifier, filter: CommentsFilter, page: Int, token: OAuthToken?) = loadComments(
        when (media) {
            is MediaIdentifier.Movie -> CommentTarget.Movie(MovieKey(media.traktId.id))
            is MediaIdentifier.Show -> CommentTarget.Show(MovieKey(media.traktId.id))
            is MediaIdentifier.Season -> CommentTarget.Season(media.showId, media.seasonNumber)
            is MediaIdentifier.Episode -> CommentTarget.Episode(media.showId, media.seasonNumber, media.episodeNumber)
            is MediaIdentifier.CustomList -> CommentTarget.CustomList(media.userSlug, media.listSlug)
        },
        filter, page, token,
    )
    private suspend fun fetchRatingImpl(id: Int) = executeLogged { service.getRatings("movies", id) }
    private suspend fun fetchWatchlistImpl(items: List<Any>, token: OAuthToken?) = executeLogged {
        // Every item must be a TraktId, and a token is required.
        invokeChecked { service.addWatchlistEntries(ItemListRequest(items.map { it as TraktId }), bearer(token)!!) }
    }
    /** Hides the movies from the user's recommendations, where Trakt keeps the movies a user hid. */
    suspend fun hideMovies(ids: List<TraktId>, token: OAuthToken) = executeLogged {
        // All ids go in one checked request.
        invokeChecked { service.hideRecommendations(ItemListRequest(ids), bearer(token)!!) }
    }
    private suspend fun fetchAccountImpl(token: OAuthToken?) = executeLogged { service.getUserSettings(bearer(token)!!).user }
    private suspend fun fetchByMediaRefImpl(ref: MediaRef, token: OAuthToken?) = executeOrNullOn404 { service.getMovie(ref.id) }
    /**
     * Each (movie, watchedAt) pair is flipped to (watchedAt, movie).
     */
    private suspend fun fetchKeywordsImpl(slug: String, page: Int) = executeLogged { service.getUserHistory(slug, page).movies.map { (movie, watchedAt) -> watchedAt to movie } }
    private suspend fun fetchProfileImpl(token: OAuthToken?) = executeLogged { service.getUser("me", bearer(token)) }
    private suspend fun fetchHistoryImpl(items: List<Any>, token: OAuthToken?) = executeLogged {
        invokeChecked { service.addToHistory(ItemListRequest(items.map { it as TraktId }), bearer(token)!!) }
    }
    /**
     * Builds the relative path users/<type>/history/<query> and fetches it with the optional
     * header.
     */
    private suspend fun fetchTrendingSearchImpl(type: String, query: String, token: OAuthToken?) = executeLogged { service.getByUrl("users/$type/history/$query", bearer(token)) }
    private suspend fun fetchAllListsImpl(token: OAuthToken?) = executeLogged { traktClient.getMyLists(bearer(token)!!).items }
    /**
     * Runs one search per id and flattens the results in the set's iteration order.
     */
    private suspend fun fetchByIdSetImpl(ids: Set<Any>, type: String) = executeLogged { ids.flatMap { service.searchShowById("trakt", it.toString()).results } }
    private suspend fun fetchPopularImpl(token: OAuthToken?) = executeLogged { service.getCollectionMovies(bearer(token)!!).movies }
    private suspend fun fetchByRegionImpl(region: String, page: Int, token: OAuthToken?) = executeLogged { service.getUserListsPage(region, page, bearer(token)).map { it.list } }
    private suspend fun fetchPagedFeedImpl(token: OAuthToken?, page: Int) = executeLogged {
        val response = service.getLikedComments(page, bearer(token)!!)
        if (!response.isSuccessful) throw HttpException(response)
        // Entries without a comment are dropped, while the counts still come from the headers.
        ItemsWithPaging(response.body()!!.mapNotNull { it.comment }, page, response.headers()["x-pagination-page-count"]!!.toInt(), response.headers()["x-pagination-item-count"]!!.toInt())
    }
    /**
     * query is used as the user slug and type as the list for getListItems.
     */
    private suspend fun searchCollectionsImpl(query: String, type: String, token: OAuthToken?) = getListItems(query, type, token)
    private suspend fun fetchTrendingImpl(token: OAuthToken?) = executeLogged { service.getTrendingMovies() }
    private suspend fun fetchReviewsImpl(slug: String, token: OAuthToken?) = executeLogged { service.getUserFollowing(slug, bearer(token)).map { it.user } }
    /**
     * The start date is today.
     */
    private suspend fun fetchUpcomingImpl(token: OAuthToken?, page: Int) = executeLogged { service.getUpcomingMovies(LocalDate.now().toString(), 30, page).movies }
    private suspend fun fetchVideosImpl(key: MovieKey, language: String) = executeLogged { service.getVideos(key.id, language) }
    private suspend fun fetchNowPlayingImpl(ref: ItemRef, token: OAuthToken?) = executeLogged { service.getWatching(ref.id) }
    /**
     * Wraps the single list in a one-element list.
     */
    private suspend fun fetchSimilarImpl(type: String, id: String, token: OAuthToken?) = executeLogged { listOf(service.getUserList(type, id)) }
    private suspend fun setFavoriteImpl(key: MovieKey, token: OAuthToken?, flag: Boolean) = executeLogged {
        val request = ItemListRequest(listOf(key))
        // Same add-or-remove choice as updateItemStateImpl, keyed by the MovieKey.
        invokeChecked { if (flag) service.addFavorites(request, bearer(token)) else service.removeFavorites(request, bearer(token)) }
    }
    private suspend fun fetchImagesImpl(id: Int, token: OAuthToken?) = executeLogged { service.getMovieSection(id, "images") }
    private suspend fun fetchTopRatedImpl(type: String, token: OAuthToken?) = executeLogged { service.getPopular(type) }
    private suspend fun fetchByCategoryImpl(ref: ItemRef, category: String) = executeLogged { service.getMovieSection(ref.id, category) }
    private suspend fun fetchExternalIdsImpl(type: String, id: String, token: OAuthToken?) = executeLogged { service.searchShowById(type, id).results }
    /**
     * Requests from..to inclusive, one at a time; 2..4 makes three calls, and from greater than to
     * yields an empty list.
     */
    private suspend fun fetchRangeImpl(key: MovieKey, from: Int, to: Int) = executeLogged { (from..to).map { service.getItemDetails(key.id, it) } }
    private suspend fun fetchConfigurationImpl(token: OAuthToken?) = executeLogged { service.getUserSettings(bearer(token)!!).user }
    private suspend fun fetchGenreListImpl(token: OAuthToken?) = executeLogged { service.getGenres().items }
    private suspend fun fetchManyImpl(ids: List<Any>, token: OAuthToken?) = executeLogged {
        // Every id must be a TraktId, and a token is required.
        invokeChecked { service.addWatchlistEntries(ItemListRequest(ids.map { it as TraktId }), bearer(token)!!) }
    }
    private suspend fun fetchByRequestImpl(request: ShowId) = executeLogged { service.searchEpisodes("trakt", request.id).results.firstOrNull()?.value }
    private suspend fun fetchNotificationsImpl(token: OAuthToken?) = executeLogged { service.getFollowRequests(bearer(token)) }
    private suspend fun fetchOnAirImpl(ref: ItemRef) = executeOrNullOn404 { service.getNextEpisode(ref.id).body() }
    private suspend fun addItemsToListImpl(listId: String, position: Int, items: List<Any>, token: OAuthToken?) = executeLogged {
        // The body is returned without a status check.
        service.addListItems(listId, ItemListRequest(items.map { it as TraktId }), position, bearer(token)!!).body()
    }
    private suspend fun fetchCertificationsImpl(type: String) = executeLogged { service.getCertifications(type) }
    private suspend fun fetchWatchProvidersImpl(token: OAuthToken?) = executeLogged { service.getWatchSources(bearer(token)) }
    private suspend fun fetchStatusImpl(key: MovieKey) = executeLogged { service.getSessionInfo(key.id) }
    private suspend fun postRatingImpl(key: MovieKey, body: Map<String, Any>, token: OAuthToken?) = executeLogged {
        // The map goes out as the body, with returnRating false.
        invokeChecked { service.rate(bearer(token)!!, body, false) }
    }
    /** Cancels the check-in that is running (the check-in dialog offers it after a 409). */
    private suspend fun fetchCountriesImpl(token: OAuthToken?) = executeLogged { deleteCheckInCoroutine(token!!) }
    private suspend fun fetchStateImpl(key: MovieKey) = executeLogged { service.getShowStats(key.id) }
    /**
     * Takes page 1 of the "popular" lists with no status check.
     */
    private suspend fun fetchConfigImpl() = executeLogged { service.getListsByType("popular", 1).body()!!.lists }
    /**
     * Searches movies and shows for the request's query and page.
     */
    private suspend fun fetchSearchResultsImpl(request: SearchRequest, token: OAuthToken?) = executeLogged { service.searchPage("movie,show", request.query, request.page).results }
    private suspend fun fetchByListImpl(items: List<Any>, token: OAuthToken?) = executeLogged {
        invokeChecked { service.addToCollection(ItemListRequest(items.map { it as TraktId }), bearer(token)!!) }
    }
    /**
     * Reads a page of the movie's comments without a header.
     */
    private suspend fun fetchPageOfItemsImpl(key: MovieKey, page: Int, size: Int, sort: String) = executeLogged { service.getMovieComments(key.id, sort, page, null).body() }
    private suspend fun fetchEpisodesImpl(key: MovieKey) = executeLogged { service.getSeasonsWithEpisodes(key.id) }
    private suspend fun fetchByPathImpl(path: String, token: OAuthToken?) = executeLogged { service.getByUrl(path, bearer(token)) }
    private suspend fun fetchLanguagesImpl(token: OAuthToken?) = executeLogged { service.getLanguages("movies") }
    private suspend fun fetchCastImpl(id: TraktId) = executeLogged { service.getMoviePeople(id.id).cast }
    private suspend fun fetchRelatedImpl(slug: String, type: MediaIdentifier.MediaType, page: Int, token: OAuthToken?) = executeLogged {
        // The media type's enum name, lowercased, names the kind of comments requested.
        val response = service.getUserComments(slug, type.name.lowercase(), page, bearer(token))
        if (!response.isSuccessful) throw HttpException(response)
        ItemsWithPaging(response.body()!!.comments, page, response.headers()["x-pagination-page-count"]!!.toInt(), response.headers()["x-pagination-item-count"]!!.toInt())
    }
    private suspend fun fetchMultipleImpl(ids: List<Any>, token: OAuthToken?) = executeLogged { ids.map { service.getMovie(it.toString()) } }
    private suspend fun fetchSeasonsImpl(slug: String, token: OAuthToken?) = executeLogged { service.getSeasons(slug) }
    private suspend fun fetchMetadataImpl(key: String) = executeLogged { service.getUserRatings(key).ratings }
    private suspend fun fetchPageByNameImpl(name: String, page: Int) = executeLogged {
        val response = service.getUserRatedMovies(name, page)
        if (!response.isSuccessful) throw HttpException(response)
        ItemsWithPaging(
            response.body()!!.ratings.map { (movie, rating) -> rating to movie },
            page,
            response.headers()["x-pagination-page-count"]!!.toInt(),
            response.headers()["x-pagination-item-count"]!!.toInt(),
        )
    }
    private suspend fun fetchTagsImpl(type: String) = executeLogged { service.getGenres(type).items }
    private suspend fun fetchBatchImpl(items: List<Any>, token: OAuthToken?) = executeLogged {
        // Every item must be a TraktId, and all of them go in one checked removal.
        invokeChecked { service.removeFromWatchlist(ItemListRequest(items.map { it as TraktId }), bearer(token)!!) }
    }
    private suspend fun fetchCollectionImpl(id: String, token: OAuthToken?) = executeLogged { service.getUserFriends(id, bearer(token)).map { it.user } }
    private suspend fun fetchLinksImpl(key: String) = executeLogged { service.getAliases(key) }
    private suspend fun fetchExtrasImpl(key: String) = executeLogged { service.getReleases(key) }
    private suspend fun fetchNetworksImpl(type: String, token: OAuthToken?) = executeLogged { service.getNetworks() }
    /**
     * Drops the results whose value is null.
     */
    private suspend fun fetchSearchSuggestionsImpl(query: String) = executeLogged { service.searchByQuery(query, null).results.mapNotNull { it.value } }
    private suspend fun fetchByFilterImpl(user: TraktUser, token: OAuthToken?) = executeLogged { service.getUserWatchlist(user.slug, bearer(token)).movies }
    private suspend fun fetchSortedItemsImpl(medium: Medium, sort: String, token: OAuthToken?) = executeLogged {
        // A Show reads show comments and any other Medium reads movie comments, from page 1 only.
        if (medium is app.model.Show) service.getShowComments(medium.traktId.id, sort, 1, bearer(token)).body()
        else service.getMovieComments(medium.traktId.id, sort, 1, bearer(token)).body()
    }
    private suspend fun fetchSessionInfoImpl(token: OAuthToken?) = executeLogged { service.getUserSettings(bearer(token)!!).user }
    private suspend fun fetchPopularMoviesImpl(params: PopularMoviesParams) = executeLogged {
        // The second argument goes out as null; the rest come from the params' range and genre
        // helpers.
        val response = service.getPopularMovies(params.page, null, params.yearRange(), params.ratingRange(), params.runtimeRange(), params.genreQuery())
        if (!response.isSuccessful) throw HttpException(response)
        ItemsWithPaging(response.body()!!.items, params.page, response.headers()["x-pagination-page-count"]!!.toInt(), response.headers()["x-pagination-item-count"]!!.toInt())
    }
    private suspend fun fetchAllAccountsImpl(token: OAuthToken?) = executeLogged { service.getFollowing(bearer(token)) }
    /**
     * Null on a 404; fetchFilteredImpl does the same lookup by ref.
     */
    private suspend fun fetchByIdImpl(id: Int, token: OAuthToken?) = executeOrNullOn404 { service.getMovie(id) }
    private suspend fun fetchNumberedImpl(key: MovieKey, number: Int) = executeLogged { service.getItemDetails(key.id, number) }
    private suspend fun fetchFilteredImpl(ref: ItemRef, token: OAuthToken?) = executeOrNullOn404 { service.getMovie(ref.id) }
}
