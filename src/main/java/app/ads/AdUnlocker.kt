/*
 * Loads one rewarded ad and shows it from the locked-content dialog, opening the target screen
 * once the user has earned the reward. loadRewardedAd must run first. It stores the loaded ad in
 * rewardedAd, or sets adLoadFailed on a no-fill answer, and enables the button in both cases.
 * showRewardedAd reads that state: with an ad it installs full-screen callbacks and shows the ad,
 * and without one after a no-fill it opens the intent directly.
 */
package app.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import greenbits.moviepal.R
import app.di.ServiceLocator

internal class AdUnlocker(private val activity: Activity) {

    /**
     * Set only by onAdLoaded; showRewardedAd shows an ad only while this is non-null.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * True only after a no-fill error, and lets showRewardedAd open the content without an ad.
     */
    private var adLoadFailed: Boolean = false

    /**
     * Loads a rewarded ad and enables [viewAdButton] once it can be shown
     * or when no ad is available.
     */
    fun loadRewardedAd(viewAdButton: Button, loadingIndicator: ProgressBar) {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            activity,
            activity.getString(R.string.interstitialAdUnitId),
            adRequest,
            object : RewardedAdLoadCallback() {

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    loadingIndicator.visibility = View.GONE
                    viewAdButton.isEnabled = true
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // No fill means no ad exists for this request, so the button is still enabled
                    // and the content opens without an ad; other errors do not enable the button
                    // and only show a toast.
                    if (adError.code == AdRequest.ERROR_CODE_NO_FILL) {
                        viewAdButton.isEnabled = true
                        adLoadFailed = true
                    } else {
                        Toast.makeText(activity, R.string.try_again_later, Toast.LENGTH_SHORT).show()
                    }
                    loadingIndicator.visibility = View.GONE
                }
            })
    }

    fun showRewardedAd(dialog: AlertDialog, intent: Intent) {
        // Shared by both callbacks. The reward listener sets it while the ad runs and the dismiss
        // callback reads it afterwards, so closing the ad before the reward leaves it null and
        // grants nothing.
        var reward: RewardItem? = null
        val onRewardEarnedListener = OnUserEarnedRewardListener { item ->
            reward = item
        }

        // With no loaded ad this assignment is skipped and only the else branch below acts.
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Toast.makeText(activity, R.string.ad_showing_error_message, Toast.LENGTH_SHORT).show()
            }

            override fun onAdShowedFullScreenContent() {
                // The dialog closes only once the ad is on screen, so a failure to show leaves it
                // open with just a toast.
                dialog.dismiss()
            }

            override fun onAdDismissedFullScreenContent() {
                // Access is granted through the repository before the target activity is started.
                if (reward != null) {
                    ServiceLocator.instance.postRepository.grantCuratedAccess(activity)
                    activity.startActivity(intent)
                }
            }
        }

        // When the ad is null and adLoadFailed is false (still loading, or failed with another
        // error), a click does nothing.
        if (rewardedAd != null) {
            rewardedAd!!.show(activity, onRewardEarnedListener)
        } else {
            // No ad was available, so the content is opened without one.
            if (adLoadFailed) {
                dialog.dismiss()
                activity.startActivity(intent)
            }
        }
    }
}
