/*
 * Builds the shared TraktDataSource from a TMDB Retrofit service, the Trakt service and the
 * dispatcher. The init block registers one custom Jackson deserializer per TMDB response type, and
 * the five image parsers share a single ImageUrlBuilder. Retrofit then decodes every response
 * through that mapper. Kotlin initializes object members in declaration order, so the
 * deserializers are registered before tmdbService is built.
 */
package app.tmdb.model

import app.auth.createUnboxed
import retrofit2.Retrofit
import com.fasterxml.jackson.databind.ObjectMapper
import retrofit2.converter.jackson.JacksonConverterFactory
import com.fasterxml.jackson.databind.module.SimpleModule
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.tmdb.parser.ImageResultsParser
import app.tmdb.parser.ImageUrlBuilder
import app.tmdb.parser.ImagesResponseParser
import app.tmdb.parser.PagedIdsParser
import app.tmdb.parser.PostersParser
import app.tmdb.parser.ProfilesParser
import app.tmdb.parser.StillsParser
import app.tmdb.parser.WatchProvidersParser

object TmdbClient {
    /**
     * Returns the object itself, so it carries no state of its own.
     */
    val instance: TmdbClient get() = this

    private val converterFactory = ObjectMapper()
    init {
        val moshi = SimpleModule()
        val urlBuilder = ImageUrlBuilder()
        moshi.addDeserializer(NowPlaying::class.java, PagedIdsParser())
        moshi.addDeserializer(TmdbEpisodeImages::class.java, StillsParser(urlBuilder))
        moshi.addDeserializer(TmdbMovieShowImages::class.java, ImagesResponseParser(urlBuilder))
        moshi.addDeserializer(TmdbPersonImages::class.java, ProfilesParser(urlBuilder))
        moshi.addDeserializer(TmdbPersonTaggedImages::class.java, ImageResultsParser(urlBuilder))
        moshi.addDeserializer(TmdbSeasonImages::class.java, PostersParser(urlBuilder))
        moshi.addDeserializer(WatchProvidersResponse::class.java, WatchProvidersParser())
        converterFactory.registerModule(moshi)
    }

    private fun createRetrofit() : Retrofit {
        // The tmdb.url system property overrides the default TMDB v3 base URL; Retrofit rejects a
        // base URL without a trailing slash.
        return Retrofit.Builder()
                .baseUrl(System.getProperty("tmdb.url", "https://api.themoviedb.org/3/"))
                .addConverterFactory(JacksonConverterFactory.create(converterFactory))
                .build()
    }

    private val tmdbService = createRetrofit().createUnboxed(TmdbService::class.java)
    private val traktService = TraktClientHolder.service
    private val executor = ServiceLocator.dispatcher
    /**
     * Built last, once both services and the dispatcher are set.
     */
    val repository = TraktDataSource(tmdbService, traktService, executor)
}
