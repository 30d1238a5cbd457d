/*
 * Declares the list and watchlist endpoints as Retrofit suspend functions, so a Retrofit instance
 * builds the implementation and each call becomes one HTTP request against that instance's base
 * URL. TraktService extends this interface, so every call here is also reachable through it.
 * Methods returning Response<...> hand back the status and headers even on failure, while those
 * returning a plain body throw HttpException on a non-2xx status.
 */
package app.auth

import app.api.CreateListBody
import app.model.CustomList
import app.model.MediaItem
import app.model.TitleDetails
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

private const val AUTH = "Authorization"

/**
 * The list calls of the Trakt API (https://api.trakt.tv/): a user's, liked and popular lists, list
 * items and the lists a title is on.
 */
interface TraktClient {
    @GET("users/{id}/lists")
    suspend fun getUserLists(@Path("id") userId: String, @Header(AUTH) bearer: String?): List<ListEntry>

    @GET("users/{id}/lists/collaborations")
    suspend fun getUserCollaborations(@Path("id") userId: String, @Header(AUTH) bearer: String?): List<ListEntry>

    @GET("users/{id}/likes/lists")
    suspend fun getLikedLists(@Path("id") userId: String, @Header(AUTH) bearer: String): List<ListEntry>

    @GET("lists/{id}")
    suspend fun getListDetails(@Path("id") id: String): CustomList

    @GET("search/list")
    suspend fun searchLists(@Query("query") query: String, @Query("page") page: Int): Response<SearchResults>

    @GET("movies/{id}/lists")
    suspend fun getMovieLists(@Path("id") id: String): Items<CustomList>

    @GET("shows/{id}/lists")
    suspend fun getShowLists(@Path("id") id: String): Items<CustomList>

    @GET("episodes/{id}/lists")
    suspend fun getEpisodeLists(@Path("id") id: String): Items<CustomList>

    @GET("users/me/lists")
    suspend fun getMyLists(@Header(AUTH) bearer: String): Items<CustomList>

    @POST("users/me/lists")
    suspend fun createList(@Body body: CreateListBody, @Header(AUTH) bearer: String): CustomList

    @POST("users/me/lists/{list_id}/items")
    suspend fun addToList(@Path("list_id") listId: String, @Body item: MediaItem, @Header(AUTH) bearer: String): Response<Unit>

    @POST("sync/watchlist")
    suspend fun addToWatchlist(@Body items: List<MediaItem>, @Header(AUTH) bearer: String): Response<Unit>

    /**
     * Null filters are left out of the query; page 2 with only genres set gives
     * movies/popular?page=2&genres=<value>.
     */
    @GET("movies/popular")
    suspend fun discover(
        @Query("page") page: Int,
        @Query("types") types: String?,
        @Query("genres") genres: String?,
        @Query("years") years: String?,
        @Query("ratings") ratings: String?,
    ): Response<ResultsPage<TitleDetails>>
}
