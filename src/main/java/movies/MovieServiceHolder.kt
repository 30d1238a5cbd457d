/*
 * Builds one shared RemoteDataSource whose two TmdbService clients read and write JSON through a
 * single Jackson ObjectMapper. Kotlin runs object initializers in declaration order, so the init
 * block registers the custom serializers and deserializers before movieService builds the Retrofit
 * converters that use the mapper.
 */
package movies

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import purchases.PurchaseRecord
import app.di.ServiceLocator
import app.json.MovieListDeserializer
import app.json.PurchaseDeserializer
import app.json.SavePurchaseResultDeserializer
import app.serializer.AuthTokenSerializer
import app.serializer.PurchaseSerializer

object MovieServiceHolder {

    private val gson = ObjectMapper()

    init {
        val moduleConfigurator = SimpleModule()
        moduleConfigurator.addSerializer(FirebaseInstanceIdTokenRequest::class.java, AuthTokenSerializer())
        moduleConfigurator.addSerializer(PremiumPurchase::class.java, PurchaseSerializer())
        moduleConfigurator.addDeserializer(NetflixMovies::class.java, MovieListDeserializer())
        moduleConfigurator.addDeserializer(PurchaseRecord::class.java, PurchaseDeserializer())
        // This deserializer needs ServiceLocator.dispatcher, so ServiceLocator must be ready when
        // this object first loads.
        moduleConfigurator.addDeserializer(PurchaseResult::class.java,
            SavePurchaseResultDeserializer(ServiceLocator.dispatcher)
        )
        gson.registerModule(moduleConfigurator)
    }

    /**
     * The debug-built client becomes releaseService and the other becomes releaseOrDebugService;
     * both read the same base URL here.
     */
    val movieService: RemoteDataSource =
        RemoteDataSource(
            buildDebugRetrofit().create(TmdbService::class.java),
            buildRetrofit().create(TmdbService::class.java),
            ServiceLocator.dispatcher
        )

    private fun buildRetrofit(): Retrofit {
        // The base URL comes from the functions.url system property, or the default when it is
        // unset.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("functions.url", "https://functions.example/"))
            .addConverterFactory(JacksonConverterFactory.create(gson))
            .build()
    }

    private fun buildDebugRetrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("functions.url", "https://functions.example/"))
            .addConverterFactory(JacksonConverterFactory.create(gson))
            .build()
    }
}
