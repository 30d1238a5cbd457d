/*
 * Puts the fanart.tv REST API behind the FanartApiService interface. Retrofit builds the endpoints
 * lazily, and Jackson parses each reply into a raw JsonNode tree. The service then picks image
 * lists out of that tree by key and pairs each image address with its preview address. The base
 * URL and API key are read from system properties, each with a built-in fallback.
 */
package app.fanart

import app.image.StaticBackdropUrl
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import fanart.FanartApiService
import images.ImageData
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The fanart.tv API (https://webservice.fanart.tv/v3/). Each image comes with a smaller preview
 * under /preview/ in place of /fanart/.
 */
object FanartClient {
    private interface FanartApi {
        @GET("movies/{id}")
        suspend fun movie(@Path("id") tmdbId: Int, @Query("api_key") apiKey: String): JsonNode

        @GET("tv/{id}")
        suspend fun show(@Path("id") tvdbId: Int, @Query("api_key") apiKey: String): JsonNode
    }

    /**
     * The Retrofit client is built once, on the first request, and reused afterwards.
     */
    private val api: FanartApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("fanart.url", "https://webservice.fanart.tv/v3/"))
            .addConverterFactory(JacksonConverterFactory.create(ObjectMapper()))
            .build()
            .create(FanartApi::class.java)
    }

    /**
     * Read again on every request, so a changed property takes effect without rebuilding the
     * client.
     */
    private val apiKey: String get() = System.getProperty("fanart.api_key", "")

    /**
     * A missing key yields an empty list rather than null; each entry must have a url field.
     */
    private fun JsonNode.images(name: String): List<StaticBackdropUrl> =
        get(name)?.map { val url = it["url"].asText(); StaticBackdropUrl(url, url.replace("/fanart/", "/preview/")) }.orEmpty()

    private val service = object : FanartApiService {
        override suspend fun fetchImagesByTmdbId(tmdbId: Int): ImageData {
            val node = api.movie(tmdbId, apiKey)
            return ImageData(node.images("movieposter"), node.images("moviebackground"))
        }

        // Groups season thumbnails by season number, and a season value that is not a number falls
        // under 0: seasons "1", "1" and "all" give two images under 1 and one under 0.
        override suspend fun fetchImagesByTvdbId(tvdbId: Int): Map<Int, List<StaticBackdropUrl>> =
            api.show(tvdbId, apiKey)["seasonthumb"]?.groupBy({ it["season"].asText().toIntOrNull() ?: 0 }, { it["url"].asText() })
                ?.mapValues { (_, urls) -> urls.map { StaticBackdropUrl(it, it.replace("/fanart/", "/preview/")) } }.orEmpty()
    }

    /**
     * Always returns the same service instance, which holds no state of its own.
     */
    fun getFanartService(): FanartApiService = service
}
