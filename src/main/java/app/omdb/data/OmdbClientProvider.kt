/*
 * Builds one shared OMDb repository: a Jackson mapper decodes OmdbMovie through
 * OmdbMovieDeserializer and backs Retrofit's converter. The resulting Retrofit service and the
 * locator's dispatcher become the repository's dependencies.
 */
package app.omdb.data

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import retrofit2.Retrofit
import app.di.ServiceLocator
import app.omdb.deserializer.OmdbMovieDeserializer
import retrofit2.converter.jackson.JacksonConverterFactory

object OmdbClientProvider {

    private val jsonBuilder = ObjectMapper().apply {
        val module = SimpleModule()
        module.addDeserializer(OmdbMovie::class.java, OmdbMovieDeserializer())
        registerModule(module)
    }

    val repository: OmdbRepository = run {
        // The omdb.url system property overrides the default base URL, for example to send
        // requests to a local server.
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("omdb.url", "https://www.omdbapi.com/"))
            .addConverterFactory(JacksonConverterFactory.create(jsonBuilder))
            .build()
        OmdbRepository(
            service = retrofit.create(OmdbApi::class.java),
            crashReporter = ServiceLocator.instance.dispatcher
        )
    }
}
