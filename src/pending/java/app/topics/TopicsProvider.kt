/*
 * Exposes the Topics API as a ListenableFuture, so that callers without coroutines can request
 * topics. getInstance returns null when TopicsManager.obtain yields no manager, and otherwise
 * wraps the manager in the private platform provider.
 */
package app.topics

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import app.futures.CoroutineToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

abstract class TopicsProvider {
    abstract fun fetchTopics(request: GetTopicsRequest): ListenableFuture<*>

    private class PlatformTopicsProvider(private val mTopicsManager: TopicsManager) :
        TopicsProvider() {
        override fun fetchTopics(request: GetTopicsRequest): ListenableFuture<*> {
            // Each call runs getTopics in a new scope on the Default dispatcher, tied to no
            // lifecycle, and adapts the resulting Deferred into a future.
            return CoroutineToFutureAdapter.asListenableFuture(CoroutineScope(Dispatchers.Default).async {
                mTopicsManager.getTopics(request)
            })
        }
    }

    companion object Factory {

        @JvmStatic
        fun getInstance(context: Context): TopicsProvider? {
            TopicsManager.obtain(context)?.let {
                return PlatformTopicsProvider(it)
            }
            return null
        }
    }
}
