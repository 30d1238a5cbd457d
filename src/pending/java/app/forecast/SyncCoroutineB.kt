/*
 * Invoking it runs syncWatchlist on the view model and suspends until that call returns.
 */
package app.forecast

import kotlinx.coroutines.CoroutineScope

private class SyncCoroutineB(
    private val c: MediaSyncViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        c.syncWatchlist()
    }
}
