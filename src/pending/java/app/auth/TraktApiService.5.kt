package app.auth

import app.lorlavo.support.CrashReporter

// Part of the class TraktApiService: its fields, its MediaType enum and the helper
// that runs a block inside a cache transaction.
class TraktApiService(
    private val api: TraktService,
    private val crashReporter: CrashReporter,
    private val cache: ResultCache
) {

    enum class MediaType {
        MOVIE,
        SHOW,
        EPISODE,
        PERSON,
        CUSTOM_LIST
    }

    /**
     * Returns whatever cache.execute yields for the block, untyped, so callers must cast the
     * result themselves.
     */
    private suspend fun runTransaction(block: suspend () -> Any?): Any? =
        cache.execute { block() }
}
