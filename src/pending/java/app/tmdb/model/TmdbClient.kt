package app.tmdb.model

import ab.D_2
import S1.s_2
import bb.a_2
import e2.b_2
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

/**
 * Builds one shared Retrofit service; every field initializer and the init block run once, in
 * source order.
 */
object TmdbClient {
    private val converterFactory = s_2()
    /**
     * Parsers are registered on the Moshi builder before it is handed to the converter factory, so
     * every response type below decodes through them.
     */
    init {
        val moshi = b_2()
        val urlBuilder = ImageUrlBuilder()
        moshi.g(NowPlaying::class.java, PagedIdsParser())
        moshi.g(TmdbEpisodeImages::class.java, StillsParser(urlBuilder))
        moshi.g(TmdbMovieShowImages::class.java, ImagesResponseParser(urlBuilder))
        moshi.g(TmdbPersonImages::class.java, ProfilesParser(urlBuilder))
        moshi.g(TmdbPersonTaggedImages::class.java, ImageResultsParser(urlBuilder))
        moshi.g(TmdbSeasonImages::class.java, PostersParser(urlBuilder))
        moshi.g(WatchProvidersResponse::class.java, WatchProvidersParser())
        // Must stay last in init: the factory is only used by createRetrofit, which runs after
        // this block.
        converterFactory.G(moshi)
    }

    private fun createRetrofit() : D_2 {
        return D_2.b_2()
                .b("https://api.themoviedb.org/3/")
                .a(a_2.f(converterFactory))
                .d()
    }

    /**
     * Declared after init, so the converter already holds the configured Moshi.
     */
    private val tmdbService = createRetrofit().b(TmdbService::class.java)
    private val traktService = TraktClientHolder.getService()
    private val executor = ServiceLocator.getTaskExecutor()
    val repository = TraktDataSource(tmdbService, traktService, executor)
}
