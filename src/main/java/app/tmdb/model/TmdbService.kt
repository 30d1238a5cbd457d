/*
 * Declares TMDB endpoints for Retrofit as suspend functions. Each returns the parsed body, or
 * throws when the response is an error or the call fails.
 */
package app.tmdb.model

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The TMDB API (https://api.themoviedb.org/3/): images, watch providers and paged id lists. The
 * language goes as "xx,en", so images in the device's language come with English ones.
 */
interface TmdbService {
    /**
     * Returns a movie's streaming providers, per region.
     */
    @GET("movie/{id}/watch/providers")
    suspend fun fetchProfile(@Path("id") movieId: Int): WatchProvidersResponse

    /**
     * Returns the images of a movie.
     */
    @GET("movie/{id}/images")
    suspend fun fetchSummaryImages(@Path("id") id: Int, @Query("include_image_language") language: String): TmdbMovieShowImages

    /**
     * Returns the images of a TV show.
     */
    @GET("tv/{id}/images")
    suspend fun fetchDetailImages(@Path("id") id: Int, @Query("include_image_language") language: String): TmdbMovieShowImages

    /**
     * Returns the images of one episode, addressed by show id, season number and episode number.
     */
    @GET("tv/{id}/season/{season}/episode/{episode}/images")
    suspend fun fetchItemsByIds(
        @Path("id") showId: Int,
        @Path("season") season: Int,
        @Path("episode") episode: Int,
        @Query("include_image_language") language: String,
    ): TmdbEpisodeImages

    /**
     * Returns the images of one season of a show.
     */
    @GET("tv/{id}/season/{season}/images")
    suspend fun fetchPagedList(@Path("id") showId: Int, @Path("season") season: Int, @Query("include_image_language") language: String): TmdbSeasonImages

    /**
     * Returns the profile images of a person.
     */
    @GET("person/{id}/images")
    suspend fun fetchWatchlist(@Path("id") personId: Int, @Query("include_image_language") language: String): TmdbPersonImages

    /**
     * Returns the images in which a person is tagged.
     */
    @GET("person/{id}/tagged_images")
    suspend fun fetchCollection(@Path("id") personId: Int, @Query("include_image_language") language: String): TmdbPersonTaggedImages

    /**
     * Returns one page of movies now in cinemas, with texts in the given language.
     */
    @GET("movie/now_playing")
    suspend fun fetchRelatedIds(@Query("page") page: Int, @Query("language") language: String): NowPlaying

    /**
     * Returns one page of shows currently on the air.
     */
    @GET("tv/on_the_air")
    suspend fun fetchLatestIds(@Query("page") page: Int, @Query("language") language: String): NowPlaying

    /**
     * Returns one page of discovered movies. Retrofit repeats with_watch_providers once per list
     * element, and leaves with_genres out when it is null.
     */
    @GET("discover/movie")
    suspend fun fetchMultipleSummaries(
        @Query("page") page: Int,
        @Query("language") language: String,
        @Query("with_watch_providers") providerIds: List<String>,
        @Query("watch_region") region: String,
        @Query("with_genres") genreIds: String?,
    ): NowPlaying
}
