/*
 * Every call is a GET on the base URL itself ("./"), told apart only by its query parameter;
 * getOrNull drops unsuccessful replies.
 */
package app.omdb.data

import app.model.ImdbMedia
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** OMDb's record of a movie or series: its IMDb rating and votes, director and scores. */
typealias OmdbMovie = ImdbMedia

/**
 * The OMDb API: one record, looked up by title or by IMDb id.
 */
interface OmdbApi {
    @GET("./")
    suspend fun byTitle(@Query("t") title: String): Response<OmdbMovie>

    /**
     * byId and byImdbId send the same "i" parameter, so they return the same record.
     */
    @GET("./")
    suspend fun byId(@Query("i") id: String): Response<OmdbMovie>

    @GET("./")
    suspend fun byImdbId(@Query("i") imdbId: String): Response<OmdbMovie>
}

/** The record, or null when OMDb has none. */
fun <T> Response<T>.getOrNull(): T? = if (isSuccessful) body() else null
