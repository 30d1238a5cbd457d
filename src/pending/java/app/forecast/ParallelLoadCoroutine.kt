/*
 * When invoked, it starts syncCollection and syncRatings concurrently in the given scope and waits
 * for both. Then it passes loadValue() to r on createLiveData().
 */
package app.forecast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private class ParallelLoadCoroutine(
    private val c: MediaSyncViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val jobs = listOf(
            scope.async { c.syncCollection() },
            scope.async { c.syncRatings() },
        )
        // A failure rethrown by await stops the method before loadValue runs.
        jobs.forEach { it.await() }
        c.createLiveData().r(c.loadValue())
    }
}
