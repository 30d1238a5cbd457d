/*
 * Thin wrapper over FirebaseAnalytics.logEvent.
 */
package app.lorlavo.support

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs an event with the place it was started from, when there is one.
 */
object AnalyticsLogger {
    @JvmStatic
    fun logEvent(analytics: FirebaseAnalytics, name: String, source: String?) {
        // A null source gives a null bundle, so the event is logged with no parameters at all
        // rather than an empty one.
        val params = source?.let { Bundle().apply { putString("source", it) } }
        analytics.logEvent(name, params)
    }
}
