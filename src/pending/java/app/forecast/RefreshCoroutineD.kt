/*
 * Invoking it runs syncRatings on the view model and suspends until that call returns.
 */
package app.forecast

import kotlinx.coroutines.CoroutineScope

private class RefreshCoroutineD(
    private val c: MediaSyncViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        c.syncRatings()
    }
}
