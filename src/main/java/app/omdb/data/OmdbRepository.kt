/*
 * Wraps the three OmdbApi lookups so any exception they throw is reported to the CrashReporter and
 * then rethrown; each lookup returns getOrNull() of the service result.
 */
package app.omdb.data

import app.lorlavo.support.CrashReporter

open class OmdbRepository(
    private val service: OmdbApi,
    private val crashReporter: CrashReporter
) {

    open suspend fun fetchByTitle(title: String): OmdbMovie? =
        runWithCrashReport { service.byTitle(title).getOrNull() }

    open suspend fun fetchById(id: String): OmdbMovie? =
        runWithCrashReport { service.byId(id).getOrNull() }

    open suspend fun fetchByImdbId(imdbId: String): OmdbMovie? =
        runWithCrashReport { service.byImdbId(imdbId).getOrNull() }

    private suspend fun <T> runWithCrashReport(block: suspend () -> T): T {
        return try {
            block()
        } catch (e: Exception) {
            crashReporter.report(e)
            // Rethrowing keeps the failure visible to callers, so reporting never swallows it.
            throw e
        }
    }
}
