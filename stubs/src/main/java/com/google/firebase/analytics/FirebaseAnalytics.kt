// Stand-in for Firebase Analytics: it records each call in memory and sends nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    /** Every logged event, oldest first, with its parameters. */
    val events = ArrayList<Pair<String, Bundle?>>()
    val userProperties = HashMap<String, String?>()
    var collectionEnabled = true
        private set

    /**
     * Recorded even while collection is disabled; Firebase drops events then.
     */
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
    }

    object Param {
        const val SCREEN_CLASS = "screen_class"
        const val SCREEN_NAME = "screen_name"
    }

    companion object {
        internal val shared by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = shared
    }
}

/** The app's one Analytics instance, as Firebase's Kotlin extensions give it. */
val com.google.firebase.Firebase.analytics: FirebaseAnalytics get() = FirebaseAnalytics.shared
