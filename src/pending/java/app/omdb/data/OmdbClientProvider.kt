package app.omdb.data

import S1.s_2
import ab.D_2
import app.di.ServiceLocator
import app.omdb.deserializer.OmdbMovieDeserializer
import bb.a_2

object OmdbClientProvider {

    /**
     * OmdbMovie responses are parsed only through OmdbMovieDeserializer, registered on this
     * builder's module.
     */
    private val jsonBuilder = s_2().apply {
        val module = e2.b_2()
        module.g(OmdbMovie::class.java, OmdbMovieDeserializer())
        G(module)
    }

    /**
     * Built once, on first access to this object, and shared by all callers.
     */
    val repository: OmdbRepository = run {
        val retrofit = D_2.b_2()
            .b("https://www.omdbapi.com/")
            .a(a_2.f(jsonBuilder))
            .d()
        OmdbRepository(
            service = retrofit.b(OmdbApi::class.java),
            crashReporter = ServiceLocator.instance.taskExecutor
        )
    }
}
