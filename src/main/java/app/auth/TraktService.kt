/*
 * Builds the Trakt service. createUnboxed asks Retrofit for the interface's implementation and
 * wraps it in a java.lang.reflect.Proxy that forwards each method, replacing only an immediate
 * boxed value-class answer by its underlying value. TraktService adds endpoints for tokens,
 * history, watchlist, ratings, comments, follows, lists, search and title details to TraktClient's
 * list calls. Several methods share one path and differ only in body or return type, so the method
 * chosen decides what is sent and how the answer is decoded. Calls returning Response<...> expose
 * the status and headers; the rest throw on a non-2xx status.
 */
package app.auth

import com.fasterxml.jackson.databind.JsonNode
import app.media.AnticipatedMovies
import app.media.AuthCodeRequest
import app.media.CalendarMovies
import app.media.CalendarShows
import app.media.CheckInRequest
import app.media.CountResponse
import app.media.CreateCustomListRequest
import app.media.CustomLists
import app.media.EditCommentRequest
import app.media.FollowStatus
import app.media.Follower
import app.media.Friend
import app.media.UserMovieRatings
import app.media.MovieRatings as UserRatings
import app.media.ItemListRequest
import app.media.ItemsRequest
import app.media.MovieHistory
import app.media.MovieHistoryIds
import app.media.CommentResult
import app.media.MovieItemList
import app.media.MovieList
import app.media.ShowHistory
import app.media.ShowRatings
import app.media.UserComments
import app.media.WatchedHistory
import app.media.MovieRatings
import app.media.MovieWatchlist
import app.media.PopularShows
import app.api.CreateListBody
import app.api.SyncRequest
import app.media.PostCommentRequest
import app.media.RefreshRequest
import app.media.SeenEpisodeStatus
import app.media.SeenMovieStatus
import app.media.ShowWatchlist
import app.media.TraktShowHistory
import app.media.TrendingLists
import app.media.WatchlistRequest
import app.model.CustomList
import app.model.Episode
import app.model.MediaEntry
import app.model.MediaItem
import app.model.People
import app.model.Person
import app.model.Season
import app.model.Show
import app.model.ShowWatchedProgress
import app.model.TitleDetails
import app.model.TraktUserStats
import app.model.Translation
import app.model.TraktUser
import app.trakt2.Comment
import movies.id.MovieKey
import movies.id.TraktId
import oauth.OAuthToken
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.WildcardType
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * This constant is file-private, so it repeats the one in TraktClient.kt. It names the header that
 * every bearer parameter fills, and a null value for a nullable bearer drops the header.
 */
private const val AUTH = "Authorization"

/**
 * Creates the service so that a suspend call declared to answer a value class gives the unboxed value
 * when the answer is there before the call suspends: Retrofit then returns its boxed value directly,
 * where the compiled caller expects the unboxed one (a caller resumed later unboxes it itself).
 */
fun <T> Retrofit.createUnboxed(service: Class<T>): T {
    // The real Retrofit implementation is made once per createUnboxed call and shared by every
    // call through the proxy.
    val calls = create(service)
    // The proxy implements only the given interface, so the cast cannot fail. equals, hashCode and
    // toString also reach this handler and are forwarded to the Retrofit object.
    return service.cast(Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
        val answer = try { method.invoke(calls, *args.orEmpty()) } catch (e: InvocationTargetException) { throw e.targetException }
        // On the JVM a Kotlin suspend function takes a Continuation as its last parameter, whose
        // generic type carries the declared result type. For requestToken the last parameter is a
        // plain class, so the cast gives null and its answer passes through.
        val continuation = method.genericParameterTypes.lastOrNull() as? ParameterizedType
        // The parameter appears as Continuation<? super T>, so the wildcard's lower bound is T; an
        // argument that is not a wildcard is taken as it is.
        val declared = continuation?.actualTypeArguments?.single()?.let { (it as? WildcardType)?.lowerBounds?.single() ?: it }
        // Unboxing happens only when all four checks hold: the method suspends, T is a plain class
        // rather than a parameterized type such as Response<X>, T carries @JvmInline, and the
        // answer is an instance of T. When the call really suspends, the answer is the coroutine
        // suspension marker, which fails the instance check and is returned untouched.
        if (continuation?.rawType == Continuation::class.java && declared is Class<*> && declared.isAnnotationPresent(JvmInline::class.java) && declared.isInstance(answer)) {
            // unbox-impl is the method a Kotlin value class has on the JVM for reading its single
            // underlying value. For a value class wrapping an Int holding 7, the proxy returns 7
            // instead of the wrapper.
            declared.getMethod("unbox-impl").invoke(answer)
        } else answer
    })
}

/**
 * The Trakt API (https://api.trakt.tv/). Calls that act for the user take the "Bearer <token>"
 * header value; paged calls give the x-pagination-page-count and x-pagination-item-count headers.
 */
interface TraktService : TraktClient {
    /**
     * This is the only method here not declared suspend. It returns a Call that the caller runs
     * with execute() or enqueue(), and createUnboxed passes it through unchanged.
     */
    @POST("oauth/token")
    fun requestToken(@Body request: RefreshRequest): Call<OAuthToken>

    /**
     * Decodes straight into UserSettings; with no Response wrapper, a non-2xx status surfaces as
     * HttpException.
     */
    @GET("users/settings")
    suspend fun getUserSettings(@Header(AUTH) bearer: String): UserSettings

    /**
     * Only the status matters here: the Unit body is discarded and the caller reads success from
     * the Response.
     */
    @GET("sync/last_activities")
    suspend fun submitForUser(@Header(AUTH) bearer: String): Response<Unit>

    /**
     * Shares its path with the next overload. This one takes a page and keeps the Response; the
     * other decodes into Items and throws on failure.
     */
    @GET("sync/history")
    suspend fun getUserItems(@Query("page") page: Int, @Header(AUTH) bearer: String): Response<List<MediaEntry>>

    @GET("sync/history")
    suspend fun getUserItems(@Header(AUTH) bearer: String): Items<MediaEntry>

    /**
     * addEntry, addToHistory, addHistoryMovies, addHistoryShows, addHistoryEpisodes, sync and
     * addWatchedHistory all POST to sync/history. The body type chosen decides the JSON sent, and
     * the return type decides how the answer is read.
     */
    @POST("sync/history")
    suspend fun addEntry(@Body entry: MediaEntry, @Header(AUTH) bearer: String): Response<Unit>

    @POST("sync/history")
    suspend fun addToHistory(@Body request: ItemListRequest, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * The count body is read only on success; on an error status, body() is null and errorBody()
     * holds the raw answer.
     */
    @POST("sync/history")
    suspend fun addHistoryMovies(@Body request: MovieHistoryRequest, @Header(AUTH) bearer: String): Response<CountResponse>

    @POST("sync/history")
    suspend fun addHistoryShows(@Body request: ShowListRequest, @Header(AUTH) bearer: String): Response<CountResponse>

    @POST("sync/history")
    suspend fun addHistoryEpisodes(@Body body: TraktShowHistory, @Header(AUTH) bearer: String): Response<CountResponse>

    @POST("sync/history/remove")
    suspend fun removeFromHistory(@Body request: ItemListRequest, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * getItemDetails and getNumberedChildren call the same season path. The second adds the
     * extended query and decodes into Items instead of a bare list.
     */
    @GET("shows/{id}/seasons/{season}")
    suspend fun getItemDetails(@Path("id") id: Int, @Path("season") number: Int): List<Episode>

    @GET("shows/{id}/seasons/{season}")
    suspend fun getNumberedChildren(@Path("id") id: Int, @Path("season") number: Int, @Query("extended") filter: String): Items<Episode>

    @GET("shows/{id}/seasons/{season}/translations/{language}")
    suspend fun findTranslations(@Path("id") id: Int, @Path("season") number: Int, @Path("language") filter: String): List<Translation>

    @POST("users/{id}/follow")
    suspend fun addById(@Path("id") id: Int, @Header(AUTH) bearer: String): Response<Unit>

    @DELETE("users/{id}/follow")
    suspend fun removeById(@Path("id") id: Int, @Header(AUTH) bearer: String): Response<Unit>

    @POST("users/{id}/follow")
    suspend fun followUser(@Path("id") username: String, @Header(AUTH) bearer: String): Response<FollowStatus>

    @DELETE("users/{id}/follow")
    suspend fun unfollowUser(@Path("id") id: String, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * These two getUserLists overloads sit beside TraktClient's getUserLists(userId, bearer). A
     * call with a single String picks users/likes/lists, and a call with two Strings picks
     * users/{id}/lists.
     */
    @GET("users/likes/lists")
    suspend fun getUserLists(@Query("page") page: Int, @Header(AUTH) bearer: String): Response<CustomLists>

    @GET("users/likes/lists")
    suspend fun getUserLists(@Header(AUTH) bearer: String): CustomLists

    @GET("lists/popular")
    suspend fun getPublicLists(@Query("page") page: Int): Response<TrendingLists>

    /**
     * Sends name and description as query parameters with no body, unlike TraktClient's
     * createList, which posts a CreateListBody to the same path.
     */
    @POST("users/me/lists")
    suspend fun createNamed(@Query("name") name: String, @Query("description") value: String, @Header(AUTH) bearer: String): Response<CustomList>

    @PUT("users/me/lists/{list_id}")
    suspend fun updateNamed(@Path("list_id") name: String, @Query("description") value: String, @Header(AUTH) bearer: String): Response<CustomList>

    /**
     * This createList overload targets users/{id}/lists for a given user id and posts a
     * CreateCustomListRequest; its argument list separates it from TraktClient's createList(body,
     * bearer).
     */
    @POST("users/{id}/lists")
    suspend fun createList(@Path("id") userId: String, @Body listRequest: CreateCustomListRequest, @Header(AUTH) bearer: String): Response<CustomList>

    /**
     * listName fills the {list_id} segment, and listSlug goes out as a separate slug query next to
     * the CreateListBody.
     */
    @PUT("users/me/lists/{list_id}")
    suspend fun updateList(@Path("list_id") listName: String, @Query("slug") listSlug: String, @Body body: CreateListBody, @Header(AUTH) bearer: String): Response<CustomList>

    /**
     * listId fills the {id} segment and itemId fills the {list_id} segment.
     */
    @DELETE("users/{id}/lists/{list_id}")
    suspend fun deleteList(@Path("id") listId: String, @Path("list_id") itemId: String, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * Same path as TraktClient.getListDetails, but with an optional bearer; null drops the header.
     */
    @GET("lists/{id}")
    suspend fun getList(@Path("id") slug: String, @Header(AUTH) bearer: String?): CustomList

    @GET("users/me/lists")
    suspend fun getLists(@Header(AUTH) bearer: String): Items<CustomList>

    @POST("users/{id}/lists/{list_id}/like")
    suspend fun likeList(@Path("id") username: String, @Path("list_id") listId: String, @Header(AUTH) bearer: String): Response<Unit>

    @DELETE("users/{id}/lists/{list_id}/like")
    suspend fun unlikeList(@Path("id") username: String, @Path("list_id") listId: String, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * The two addListItems overloads differ in path, id type and body. This one names the user and
     * a numeric list id and posts a bare item list; the next uses users/me, a string id, an
     * ItemListRequest and a position query.
     */
    @POST("users/{id}/lists/{list_id}/items")
    suspend fun addListItems(@Path("id") slug: String, @Path("list_id") listId: Int, @Body items: List<MediaItem>, @Header(AUTH) bearer: String): Response<Unit>

    @POST("users/me/lists/{list_id}/items")
    suspend fun addListItems(@Path("list_id") listId: String, @Body request: ItemListRequest, @Query("position") position: Int, @Header(AUTH) bearer: String): Response<AddListItemsResponse>

    @POST("users/me/lists/{list_id}/items")
    suspend fun addMoviesToList(@Path("list_id") listName: String, @Query("slug") listSlug: String, @Body body: MoviesRequestBody, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * Same users/{id}/lists/{list_id} shape as the first addListItems, with /remove appended and
     * an ItemListRequest body.
     */
    @POST("users/{id}/lists/{list_id}/items/remove")
    suspend fun removeListItems(@Path("id") slug: String, @Path("list_id") listId: Int, @Body request: ItemListRequest, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * getItems(id, t, 2, null) requests lists/<id>/items/<t>?page=2 with no authorization header.
     */
    @GET("lists/{list_id}/items/{type}")
    suspend fun getItems(@Path("list_id") id: String, @Path("type") path: String, @Query("page") page: Int, @Header(AUTH) bearer: String?): Response<Items<MediaEntry>>

    @GET("users/{id}/lists/{list_id}/items/{type}")
    suspend fun getUserListItems(@Path("id") userSlug: String, @Path("list_id") list: String, @Path("type") type: String, @Header(AUTH) bearer: String?): List<MediaEntry>

    /**
     * type supplies the first segment, so passing movies requests movies/trending?page=<page>.
     * getCollectedPage works the same way on {type}/collected/weekly.
     */
    @GET("{type}/trending")
    suspend fun getTrendingPage(@Path("type") type: String, @Query("page") page: Int): Response<List<MediaEntry>>

    @GET("{type}/collected/weekly")
    suspend fun getCollectedPage(@Path("type") type: String, @Query("page") page: Int): Response<List<MediaEntry>>

    @GET("shows/{id}/translations/{language}")
    suspend fun getShowTranslations(@Path("id") id: Int, @Path("language") language: String): List<Translation>

    /**
     * There are two getUserHistory overloads. Called with a bearer argument, even null, this one
     * requests users/{id}/history and decodes HistoryEntry items; called without it, the other
     * requests users/{id}/history/movies and decodes a MovieHistory.
     */
    @GET("users/{id}/history")
    suspend fun getUserHistory(@Path("id") userSlug: String, @Query("limit") limit: Int, @Header(AUTH) bearer: String?): List<HistoryEntry>

    @GET("sync/watchlist")
    suspend fun getWatchlist(@Header(AUTH) bearer: String): Items<MediaEntry>

    @GET("sync/watchlist/{type}")
    suspend fun getWatchlistMovies(@Path("type") endpoint: String, @Query("page") page: Int, @Header(AUTH) bearer: String?): Response<MovieWatchlist>

    @GET("sync/watchlist/shows")
    suspend fun getWatchlistShows(@Header(AUTH) bearer: String): ShowWatchlist

    /**
     * Unlike most calls here, the header value comes first; extended goes as a query and the
     * movies as the body.
     */
    @POST("sync/watchlist")
    suspend fun postWatchlistMovies(@Header(AUTH) authToken: String, @Query("extended") features: String, @Body body: MoviesRequestBody): Response<CountResponse>

    /**
     * addRatingItems, addWatchlistItems, addWatchlistEntries, addShowsToWatchlist,
     * postWatchlistMovies and TraktClient's addToWatchlist all POST to sync/watchlist. The body
     * type sets the JSON, and WatchlistRequest is the type SyncItemsSerializer is written for.
     */
    @POST("sync/watchlist")
    suspend fun addRatingItems(@Body request: WatchlistRequest, @Header(AUTH) bearer: String): Response<CountResponse>

    @POST("sync/watchlist")
    suspend fun addWatchlistItems(@Body request: WatchlistItemsRequest, @Header(AUTH) bearer: String): Response<AddWatchlistResponse>

    @POST("sync/watchlist")
    suspend fun addWatchlistEntries(@Body request: ItemListRequest, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * removeFromWatchlist and removeShowsFromWatchlist post different bodies to the same remove
     * path.
     */
    @POST("sync/watchlist/remove")
    suspend fun removeFromWatchlist(@Body request: ItemListRequest, @Header(AUTH) bearer: String): Response<Unit>

    @POST("sync/watchlist/remove")
    suspend fun removeShowsFromWatchlist(@Body request: ShowListRequest, @Header(AUTH) bearer: String): Response<Unit>

    @POST("sync/history/remove")
    suspend fun removeShowsFromHistory(@Body request: ShowListRequest, @Header(AUTH) bearer: String): Response<Unit>

    @POST("sync/ratings")
    suspend fun addRatings(@Body request: ItemsRequest, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * The body is typed Any, so the JSON depends on the runtime object passed. returnRating is
     * sent as return_rating=true or return_rating=false.
     */
    @POST("sync/ratings")
    suspend fun rate(@Header(AUTH) authToken: String, @Body body: Any, @Query("return_rating") returnRating: Boolean): Response<Unit>

    @POST("sync/ratings/remove")
    suspend fun removeRatings(@Body request: ItemListRequest, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * getRatingsTree and getMovieRatings read the same sync/ratings/{type} answer: the first as an
     * untyped Jackson tree, the second bound to MovieRatings.
     */
    @GET("sync/ratings/{type}")
    suspend fun getRatingsTree(@Path("type") type: String, @Header(AUTH) authToken: String): JsonNode

    @GET("sync/ratings/{type}")
    suspend fun getMovieRatings(@Path("type") slug: String, @Header(AUTH) authToken: String): MovieRatings

    /**
     * type and id fill the first two segments, so type movies with id 10 requests
     * movies/10/ratings.
     */
    @GET("{type}/{id}/ratings")
    suspend fun getRatings(@Path("type") type: String, @Path("id") id: Int): TraktRatings

    /**
     * The header comes first and the movie id second; getEpisodeHistoryItem below takes them the
     * other way round.
     */
    @GET("sync/history/movies/{id}")
    suspend fun getUserMovieHistoryItem(@Header(AUTH) authToken: String, @Path("id") movieId: Int): SeenMovieStatus

    @GET("sync/history/episodes/{id}")
    suspend fun getEpisodeHistoryItem(@Path("id") episodeId: Int, @Header(AUTH) authToken: String): SeenEpisodeStatus

    /**
     * Same sync/watched/shows path as getWatchedShows, but paged, decoded into Items<Show>, with
     * the headers kept.
     */
    @GET("sync/watched/shows")
    suspend fun getWatchedShowsNetworks(@Query("page") page: Int, @Header(AUTH) bearer: String): Response<Items<Show>>

    @DELETE("recommendations/movies/{id}")
    suspend fun removeMovieRecommendation(@Path("id") id: Int, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * The fixed query stays in the path and Retrofit appends page after it, so page 3 gives
     * users/hidden/recommendations?type=movie&page=3.
     */
    @GET("users/hidden/recommendations?type=movie")
    suspend fun getHiddenMovies(@Query("page") page: Int, @Header(AUTH) bearer: String): Response<MovieWatchlist>

    /**
     * hideRecommendations and removeHiddenRecommendation post an ItemListRequest to paths that
     * differ only in /remove.
     */
    @POST("users/hidden/recommendations")
    suspend fun hideRecommendations(@Body request: ItemListRequest, @Header(AUTH) bearer: String): Response<Unit>

    @POST("users/hidden/recommendations/remove")
    suspend fun removeHiddenRecommendation(@Body request: ItemListRequest, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * Paged calls returning Response<List<...>> give the page's items in the body, and the page
     * counts only through the headers.
     */
    @GET("users/likes/comments")
    suspend fun getLikedComments(@Query("page") page: Int, @Header(AUTH) bearer: String): Response<List<CommentResult>>

    @GET("users/{id}/comments/{type}")
    suspend fun getUserComments(@Path("id") slug: String, @Path("type") type: String, @Query("page") page: Int, @Header(AUTH) bearer: String?): Response<UserComments>

    @POST("comments")
    suspend fun postComment(@Body request: PostCommentRequest, @Header(AUTH) bearer: String): Response<Comment>

    @PUT("comments/{id}")
    suspend fun updateComment(@Path("id") id: Int, @Body request: EditCommentRequest, @Header(AUTH) bearer: String): Response<Comment>

    @DELETE("comments/{id}")
    suspend fun deleteComment(@Path("id") id: Int, @Header(AUTH) bearer: String): Response<Unit>

    @POST("comments/{id}/like")
    suspend fun likeComment(@Path("id") id: Int, @Header(AUTH) bearer: String): Response<Unit>

    @DELETE("comments/{id}/like")
    suspend fun unlikeComment(@Path("id") commentId: Int, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * The five comment readers follow one pattern: the target's path, a sort segment, a page query
     * and an optional bearer. getEpisodeComments also needs the season and episode numbers.
     */
    @GET("movies/{id}/comments/{sort}")
    suspend fun getMovieComments(@Path("id") id: Int, @Path("sort") sort: String, @Query("page") page: Int, @Header(AUTH) bearer: String?): Response<List<Comment>>

    @GET("shows/{id}/comments/{sort}")
    suspend fun getShowComments(@Path("id") id: Int, @Path("sort") sort: String, @Query("page") page: Int, @Header(AUTH) bearer: String?): Response<List<Comment>>

    @GET("shows/{id}/seasons/{season}/comments/{sort}")
    suspend fun getSeasonComments(@Path("id") id: Int, @Path("season") season: Int, @Path("sort") sort: String, @Query("page") page: Int, @Header(AUTH) bearer: String?): Response<List<Comment>>

    @GET("shows/{id}/seasons/{season}/episodes/{episode}/comments/{sort}")
    suspend fun getEpisodeComments(@Path("id") id: Int, @Path("season") season: Int, @Path("episode") episode: Int, @Path("sort") sort: String, @Query("page") page: Int, @Header(AUTH) bearer: String?): Response<List<Comment>>

    @GET("users/{id}/lists/{list_id}/comments/{sort}")
    suspend fun getListComments(@Path("id") user: String, @Path("list_id") listId: String, @Path("sort") sort: String, @Query("page") page: Int, @Header(AUTH) bearer: String?): Response<List<Comment>>

    /**
     * checkIn and deleteCheckIn use the same checkin path; the delete sends no body and no id.
     */
    @POST("checkin")
    suspend fun checkIn(@Body request: CheckInRequest, @Header(AUTH) bearer: String): Response<Unit>

    @DELETE("checkin")
    suspend fun deleteCheckIn(@Header(AUTH) bearer: String): Response<Unit>

    /**
     * getMovie(Int), getMovie(String) and getBySlug all request movies/{id}?extended=full; for
     * example, getMovie(42) sends movies/42?extended=full.
     */
    @GET("movies/{id}?extended=full")
    suspend fun getMovie(@Path("id") id: Int): TitleDetails

    @GET("movies/{id}?extended=full")
    suspend fun getMovie(@Path("id") id: String): TitleDetails

    @GET("movies/{id}?extended=full")
    suspend fun getBySlug(@Path("id") slug: String): TitleDetails

    @GET("shows/{id}?extended=full")
    suspend fun getDetailsBySlug(@Path("id") slug: String): Show

    @GET("movies/{id}/stats")
    suspend fun getSessionInfo(@Path("id") id: Int): TraktStats

    @GET("movies/{id}/related")
    suspend fun getRelatedMovies(@Path("id") id: Int): MovieList

    @GET("movies/{id}/translations/{language}")
    suspend fun getMovieTranslations(@Path("id") id: Int, @Path("language") language: String): List<Translation>

    @GET("movies/anticipated")
    suspend fun getAnticipatedMovies(@Query("page") page: Int): Response<AnticipatedMovies>

    /**
     * Same movies/popular path as TraktClient.discover and getPopularMovies, here without filters
     * and decoded into Items.
     */
    @GET("movies/popular")
    suspend fun getPagedItems(@Query("page") page: Int): Response<Items<TitleDetails>>

    @GET("shows/{id}?extended=full")
    suspend fun getShow(@Path("id") id: Int): Show

    /**
     * The body is a free-form map serialized by the converter, and the answer body is dropped.
     */
    @POST("shows/{id}")
    suspend fun updateShow(@Path("id") id: Int, @Body values: Map<String, Any?>, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * Response lets a 204 or 205 answer come back with body() null instead of an exception;
     * getLastEpisode behaves the same way.
     */
    @GET("shows/{id}/next_episode?extended=full")
    suspend fun getNextEpisode(@Path("id") id: Int): Response<Episode>

    @GET("shows/{id}/last_episode?extended=full")
    suspend fun getLastEpisode(@Path("id") id: Int): Response<Episode>

    @GET("shows/{id}/stats")
    suspend fun getShowStats(@Path("id") id: Int): TraktStats

    @GET("shows/{id}/seasons/{season}/episodes/{episode}/translations/{language}")
    suspend fun getEpisodeTranslations(@Path("id") id: Int, @Path("season") season: Int, @Path("episode") episode: Int, @Path("language") language: String): List<Translation>

    /**
     * getEpisodes shares this path without the fixed query, takes extended as a parameter and
     * decodes a list.
     */
    @GET("shows/{id}/seasons/{season}/episodes/{episode}?extended=full")
    suspend fun getEpisode(@Path("id") id: Int, @Path("season") season: Int, @Path("episode") episode: Int): Episode

    @GET("shows/{id}/seasons/{season}/episodes/{episode}")
    suspend fun getEpisodes(@Path("id") id: Int, @Path("season") season: Int, @Path("episode") episode: Int, @Query("extended") extended: String): List<Episode>

    /**
     * flag is sent as hidden=true or hidden=false.
     */
    @GET("shows/{id}/progress/watched")
    suspend fun getShowWatchedProgress(@Path("id") id: Int, @Header(AUTH) bearer: String, @Query("hidden") flag: Boolean): ShowWatchedProgress

    @GET("shows/{id}/seasons")
    suspend fun getEntries(@Path("id") id: Int): List<Season>

    /**
     * Each null filter is omitted, so with only page 1 set the request is
     * shows/watched/weekly?page=1.
     */
    @GET("shows/watched/weekly")
    suspend fun getWeeklyShows(
        @Query("page") page: Int,
        @Query("years") years: String?,
        @Query("ratings") ratings: String?,
        @Query("runtimes") runtimes: String?,
        @Query("genres") genres: String?,
        @Query("networks") networks: String?,
    ): Response<PopularShows>

    /**
     * The no-argument getGenres is fixed to movies; getGenres(type) below builds genres/<type> for
     * any type.
     */
    @GET("genres/movies")
    suspend fun getGenres(): Items<GenreEntry>

    /**
     * getCalendar and getMyShowCalendar request the same path, with the 7 fixed in it, and differ
     * only in how the answer is decoded.
     */
    @GET("calendars/my/shows/{start_date}/7")
    suspend fun getCalendar(@Path("start_date") startDate: String, @Header(AUTH) bearer: String): Items<Any>

    @GET("calendars/my/movies/{start_date}/7")
    suspend fun getMyMovieCalendar(@Path("start_date") startDate: String, @Header(AUTH) bearer: String): CalendarMovies

    @GET("calendars/my/shows/{start_date}/7")
    suspend fun getMyShowCalendar(@Path("start_date") startDate: String, @Header(AUTH) bearer: String): CalendarShows

    @POST("sync/history")
    suspend fun sync(@Body body: SyncRequest, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * Returns the body directly, so unlike sync above, a failed call throws instead of handing
     * back a Response.
     */
    @POST("sync/history")
    suspend fun addWatchedHistory(@Body body: WatchedHistory, @Header(AUTH) bearer: String): CountResponse

    @GET("sync/watched/movies")
    suspend fun getWatchedMovieIds(@Header(AUTH) bearer: String): MovieHistoryIds

    @GET("sync/history/movies")
    suspend fun getWatchedMovies(@Header(AUTH) bearer: String): MovieHistory

    @GET("users/{id}/history/movies/{item_id}")
    suspend fun getUserMovieHistory(@Path("id") username: String, @Path("item_id") movieId: Int): SeenMovieStatus

    /**
     * The Int and String overloads build the same URL, as in search/<type>/42?type=movie,show for
     * id 42. searchEpisodes and searchShowById fix type=episode or type=show instead.
     */
    @GET("search/{type}/{id}?type=movie,show")
    suspend fun searchById(@Path("type") type: String, @Path("id") id: Int): SearchResults

    @GET("search/{type}/{id}?type=movie,show")
    suspend fun searchById(@Path("type") type: String, @Path("id") id: String): SearchResults

    @GET("search/{type}/{id}?type=episode")
    suspend fun searchEpisodes(@Path("type") type: String, @Path("id") id: Int): SearchResults

    @GET("search/{type}/{id}?type=episode")
    suspend fun searchEpisodes(@Path("type") type: String, @Path("id") id: String): SearchResults

    @GET("search/{type}/{id}?type=show")
    suspend fun searchShowById(@Path("type") type: String, @Path("id") query: String): SearchResults

    @GET("search/movie,show")
    suspend fun searchByQuery(@Query("query") query: String, @Header(AUTH) bearer: String?): SearchResults

    /**
     * getItemForUser puts a numeric id where getCollection puts a slug on
     * users/{id}/collection/movies; the first decodes to a list and the second to Items.
     */
    @GET("users/{id}/collection/movies")
    suspend fun getItemForUser(@Path("id") id: Int, @Header(AUTH) bearer: String?): List<MediaEntry>

    @POST("sync/watchlist")
    suspend fun addShowsToWatchlist(@Body request: ShowListRequest, @Header(AUTH) bearer: String): CountResponse

    @GET("sync/ratings/shows")
    suspend fun getShowRatings(@Header(AUTH) bearer: String): ShowRatings

    @GET("sync/watched/shows")
    suspend fun getWatchedShows(@Header(AUTH) bearer: String): ShowHistory

    @GET("sync/collection/movies")
    suspend fun getCollectionMovies(@Header(AUTH) bearer: String): MovieItemList

    @POST("sync/collection")
    suspend fun addToCollection(@Body request: ItemListRequest, @Header(AUTH) bearer: String): Response<Unit>

    @POST("sync/collection")
    suspend fun addItems(@Body items: List<MediaItem>, @Header(AUTH) bearer: String): Response<Unit>

    @POST("sync/collection/remove")
    suspend fun removeItems(@Body items: List<MediaItem>, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * Suspending token exchange on the same oauth/token path as requestToken, with an
     * AuthCodeRequest body; it returns a decoded token or throws HttpException.
     */
    @POST("oauth/token")
    suspend fun exchangeCode(@Body request: AuthCodeRequest): OAuthToken

    @GET("users/{id}?extended=full")
    suspend fun getUser(@Path("id") slug: String, @Header(AUTH) bearer: String?): TraktUser

    @GET("users/{id}/history/movies")
    suspend fun getUserHistory(@Path("id") slug: String, @Query("limit") limit: Int): MovieHistory

    @GET("users/{id}/stats")
    suspend fun getUserStats(@Path("id") slug: String, @Header(AUTH) bearer: String?): TraktUserStats

    @GET("users/{id}/watched/movies")
    suspend fun getUserWatched(@Path("id") slug: String, @Header(AUTH) bearer: String?): Items<MediaEntry>

    @GET("users/{id}/collection/movies")
    suspend fun getCollection(@Path("id") slug: String, @Header(AUTH) bearer: String?): Items<MediaEntry>

    /**
     * These paged user lists decode straight to a list, so unlike most paged calls here, no
     * pagination headers reach the caller.
     */
    @GET("users/{id}/lists")
    suspend fun getUserListsPage(@Path("id") slug: String, @Query("page") page: Int, @Header(AUTH) bearer: String?): List<ListEntry>

    @GET("users/{id}/lists/{list_id}")
    suspend fun getUserList(@Path("id") slug: String, @Path("list_id") listId: String): CustomList

    /**
     * getFollowing is fixed to users/me; getUserFollowing and getUserFriends name the user by
     * slug, and all four, getFollowRequests included, take an optional bearer.
     */
    @GET("users/me/following")
    suspend fun getFollowing(@Header(AUTH) bearer: String?): List<Follower>

    @GET("users/{id}/following")
    suspend fun getUserFollowing(@Path("id") slug: String, @Header(AUTH) bearer: String?): List<Follower>

    @GET("users/{id}/friends")
    suspend fun getUserFriends(@Path("id") slug: String, @Header(AUTH) bearer: String?): List<Friend>

    @GET("users/{id}/watchlist/movies")
    suspend fun getUserWatchlist(@Path("id") slug: String, @Header(AUTH) bearer: String?): MovieWatchlist

    /**
     * UserRatings is an import alias of app.media.MovieRatings, so this returns the same type as
     * getMovieRatings; getUserRatedMovies below reads the same path with paging.
     */
    @GET("users/{id}/ratings/movies")
    suspend fun getUserRatings(@Path("id") slug: String): UserRatings

    @GET("users/{id}/ratings/movies")
    suspend fun getUserRatedMovies(@Path("id") slug: String, @Query("page") page: Int): Response<UserMovieRatings>

    @GET("users/requests")
    suspend fun getFollowRequests(@Header(AUTH) bearer: String?): List<Follower>

    @GET("recommendations/movies")
    suspend fun getRecommendations(@Header(AUTH) bearer: String): Items<TitleDetails>

    @POST("sync/favorites")
    suspend fun addFavorites(@Body request: ItemListRequest, @Header(AUTH) bearer: String?): Response<Unit>

    @POST("sync/favorites/remove")
    suspend fun removeFavorites(@Body request: ItemListRequest, @Header(AUTH) bearer: String?): Response<Unit>

    /**
     * getMoviePeople and getShowPeople decode into People, and getPersonMovies and getPersonShows
     * into PersonCredits, all by numeric id; getPerson takes a slug.
     */
    @GET("movies/{id}/people")
    suspend fun getMoviePeople(@Path("id") id: Int): People

    @GET("people/{id}")
    suspend fun getPerson(@Path("id") slug: String): Person

    @GET("people/{id}/movies")
    suspend fun getPersonMovies(@Path("id") id: Int): PersonCredits

    @GET("people/{id}/shows")
    suspend fun getPersonShows(@Path("id") id: Int): PersonCredits

    @GET("shows/{id}/people")
    suspend fun getShowPeople(@Path("id") id: Int): People

    /**
     * Calls declared to return Any hand back whatever the converter builds for a plain Object, so
     * callers must inspect the result at runtime.
     */
    @GET("movies/{id}/{section}")
    suspend fun getMovieSection(@Path("id") id: Int, @Path("section") section: String): Any

    @GET("shows/{id}/seasons/{season}/{section}")
    suspend fun getSeasonSection(@Path("id") id: Int, @Path("season") season: Int, @Path("section") section: String): Any

    @GET("movies/{id}/watching")
    suspend fun getWatching(@Path("id") id: Int): List<TraktUser>

    /**
     * Related shows by numeric id, with paging; getRelated below takes the type and a string id
     * and returns Any.
     */
    @GET("shows/{id}/related")
    suspend fun getRelatedShows(@Path("id") id: Int, @Query("page") page: Int): Response<List<Show>>

    @GET("{type}/{id}/related")
    suspend fun getRelated(@Path("type") type: String, @Path("id") id: String, @Query("page") page: Int): Any

    @GET("{type}/popular")
    suspend fun getPopular(@Path("type") type: String): Any

    @GET("movies/trending")
    suspend fun getTrendingMovies(): Any

    /**
     * Each null filter is left out, so page 1 with years and genres set gives
     * movies/popular?page=1&years=<y>&genres=<g>.
     */
    @GET("movies/popular")
    suspend fun getPopularMovies(
        @Query("page") page: Int,
        @Query("countries") countries: String?,
        @Query("years") years: String?,
        @Query("ratings") ratings: String?,
        @Query("runtimes") runtimes: String?,
        @Query("genres") genres: String?,
    ): Response<Items<TitleDetails>>

    /**
     * The start date and the day count are both path segments, while page is a query.
     */
    @GET("calendars/all/movies/{start_date}/{days}")
    suspend fun getUpcomingMovies(@Path("start_date") startDate: String, @Path("days") days: Int, @Query("page") page: Int): CalendarMovies

    /**
     * type fills lists/<type>, returning the same answer type as getPublicLists, which fixes the
     * segment to popular.
     */
    @GET("lists/{type}")
    suspend fun getListsByType(@Path("type") type: String, @Query("page") page: Int): Response<TrendingLists>

    @GET("search/{type}")
    suspend fun searchPage(@Path("type") type: String, @Query("query") query: String, @Query("page") page: Int): SearchResults

    @GET("shows/{id}/seasons")
    suspend fun getSeasons(@Path("id") slug: String): List<Season>

    /**
     * The fixed extended=episodes query is part of the path, and the answer is untyped Any.
     */
    @GET("shows/{id}/seasons?extended=episodes")
    suspend fun getSeasonsWithEpisodes(@Path("id") id: Int): Any

    @GET("movies/{id}/aliases")
    suspend fun getAliases(@Path("id") slug: String): Any

    @GET("movies/{id}/releases")
    suspend fun getReleases(@Path("id") slug: String): Any

    /**
     * language is a query here, not a path segment as in the translations calls.
     */
    @GET("movies/{id}/videos")
    suspend fun getVideos(@Path("id") id: Int, @Query("language") language: String): Any

    @GET("certifications/{type}")
    suspend fun getCertifications(@Path("type") type: String): Any


    @GET("languages/{type}")
    suspend fun getLanguages(@Path("type") type: String): Any

    @GET("genres/{type}")
    suspend fun getGenres(@Path("type") type: String): Items<GenreEntry>

    @GET("networks")
    suspend fun getNetworks(): Any

    @GET("watchnow/sources")
    suspend fun getWatchSources(@Header(AUTH) bearer: String?): Any

    @GET
    suspend fun getByUrl(@Url path: String, @Header(AUTH) bearer: String?): Any
}
