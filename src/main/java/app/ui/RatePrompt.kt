/*
 * Decides from stored launch dates whether to ask for an in-app review, and runs the Play review
 * flow when it should.
 */
package app.ui

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.TreeSet

/**
 * True only for two or more dates whose earliest and latest are under 14 days apart; launches 13
 * days apart qualify, 14 do not.
 */
fun RatePromptState.shouldShowRatePrompt(): Boolean =
    dates.size >= 2 && ChronoUnit.DAYS.between(dates.first(), dates.last()) < 14

/**
 * Adding to the set ignores a repeat of a day already held, and takeLast keeps just the two newest
 * dates.
 */
fun RatePromptState.recordLaunch(date: LocalDate): RatePromptState =
    copy(dates = (dates + date).sorted().takeLast(2).toCollection(TreeSet()))

object RatePrompt {

    @JvmStatic
    fun maybeShowRatePrompt(activity: Activity) {
        val updated = RatePromptStorage.loadState(activity)

        if (!updated.shouldShowRatePrompt()) return

        val reviewManager = ReviewManagerFactory.create(activity)
        reviewManager.requestReviewFlow().addOnCompleteListener { task ->
            onReviewFlowComplete(activity, reviewManager, task)
        }
    }

    private fun onReviewFlowComplete(
        activity: Activity,
        reviewManager: ReviewManager,
        task: Task<*>
    ) {
        // A failed request ends here quietly; the analytics event is logged only when the review
        // flow is launched.
        if (task.isSuccessful) {
            FirebaseAnalytics.getInstance(activity).logEvent("rate_prompt_shown", null)
            val reviewInfo = task.result as ReviewInfo
            reviewManager.launchReviewFlow(activity, reviewInfo)
        }
    }

}
