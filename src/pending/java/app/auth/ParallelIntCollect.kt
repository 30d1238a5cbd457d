/*
 * Fills the caller-owned mutable set with the second part of every fetchPair result. Every await
 * runs before anything is added, so one failed page leaves the set unchanged.
 */
package app.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import oauth.OAuthToken

class ParallelIntCollect(
    private val end: Int,
    private val set: MutableSet<IntSet>,
    private val apiService: TraktApiService,
    private val token: OAuthToken
) {

    /**
     * If end is below 2, the range is empty, so no request is made.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Fetches pages 2..end concurrently, then awaits them in order
        (2..end).map {
            scope.async { fetchPair(apiService, it, token).second }
        }.map { it.await() }.forEach { entry ->
            set.addAll(entry)
        }
    }
}
