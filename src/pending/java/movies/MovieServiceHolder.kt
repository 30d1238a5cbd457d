package movies

import S1.s_2
import ab.D_2
import billing.PurchaseRecord
import app.di.ServiceLocator
import app.json.MovieListDeserializer
import app.json.PurchaseDeserializer
import app.json.SavePurchaseResultDeserializer
import app.serializer.AuthTokenSerializer
import app.serializer.PurchaseSerializer

object MovieServiceHolder {

    private val gson = s_2()

    /**
     * Runs before movieService is initialised, because declaration order sets init order. So the
     * adapters are registered before either Retrofit captures gson.
     */
    init {
        val moduleConfigurator = e2.b_2()
        moduleConfigurator.h(FirebaseInstanceIdTokenRequest::class.java, AuthTokenSerializer())
        moduleConfigurator.h(PremiumPurchase::class.java, PurchaseSerializer())
        moduleConfigurator.g(NetflixMovies::class.java, MovieListDeserializer())
        moduleConfigurator.g(PurchaseRecord::class.java, PurchaseDeserializer())
        moduleConfigurator.g(
            PurchaseResult::class.java,
            SavePurchaseResultDeserializer(ServiceLocator.getTaskExecutor())
        )
        gson.G(moduleConfigurator)
    }

    /**
     * The first argument becomes releaseService and the second releaseOrDebugService.
     */
    val movieService: RemoteDataSource =
        RemoteDataSource(
            buildDebugRetrofit().b(TmdbService::class.java),
            buildRetrofit().b(TmdbService::class.java),
            ServiceLocator.getTaskExecutor()
        )

    private fun buildRetrofit(): D_2 {
        return D_2.b_2()
            .b("https://functions.example/")
            .a(bb.a_2.f(gson))
            .d()
    }

    /**
     * Same base URL and converter as buildRetrofit.
     */
    private fun buildDebugRetrofit(): D_2 {
        return D_2.b_2()
            .b("https://functions.example/")
            .a(bb.a_2.f(gson))
            .d()
    }
}
