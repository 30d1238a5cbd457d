// Stand-in for Play's in-app review (Play Review is not served here and no store is present): it
// records the calls; requesting a flow gives a ReviewInfo, and launching it finishes at once with
// nothing shown, as the store may do.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    val launchedFlows = ArrayList<ReviewInfo>()

    /**
     * Always succeeds here; Play's request fails when the store can't be reached.
     */
    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forResult(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
        launchedFlows.add(reviewInfo)
        return Tasks.forResult(null)
    }
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = ReviewManager()
}
