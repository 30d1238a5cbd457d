/*
 * Logs a Firebase screen-view event named by the medium's kind followed by the given screen name,
 * so a Show with "Details" becomes "ShowDetails", and an unmatched medium adds no prefix. The same
 * string fills both the screen name and screen class parameters.
 */
@file:JvmName("AnalyticsUtils")

package app.lorlavo.support

import android.os.Bundle
import app.model.Episode
import app.model.Medium
import app.model.Season
import app.model.Show
import app.model.TitleDetails
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * @param screenName exclude any context here e.g. "Details", "List" etc
 */
fun FirebaseAnalytics.logScreenView(screenName: String, medium: Medium) {
    val context = when (medium) {
        is TitleDetails -> "Movie"
        is Show -> "Show"
        is Season -> "Season"
        is Episode -> "Episode"
        else -> ""
    }
    val fullScreenName = context + screenName
    val bundle = Bundle().apply {
        putString(FirebaseAnalytics.Param.SCREEN_NAME, fullScreenName)
        putString(FirebaseAnalytics.Param.SCREEN_CLASS, fullScreenName)
    }
    logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
}
