/*
 * When invoked, it waits for syncCollection to finish and only then passes loadValue() to r on
 * createLiveData().
 */
package app.forecast

import kotlinx.coroutines.CoroutineScope

private class LiveFetchCoroutine(
    private val c: MediaSyncViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        c.syncCollection()
        c.createLiveData().r(c.loadValue())
    }
}
