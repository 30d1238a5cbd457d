/*
 * Builds the locked-content dialog, which offers two choices: watch a rewarded ad to open the
 * given intent, or buy premium. show inflates the layout, fills in the duration text and shows the
 * dialog, and only then wires the buttons, because both click handlers dismiss the AlertDialog
 * that show() returns. Each button logs an analytics event before it acts.
 */
package app.ads

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import greenbits.moviepal.R
import app.trakt.MitaVel
import com.google.firebase.analytics.FirebaseAnalytics
import java.time.Duration
import premium.view.PremiumFragment

class PremiumDialog(private val activity: Activity, private val fragmentManager: FragmentManager) {

    private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    /**
     * Shows the locked content dialog, which lets the user watch an ad
     * to open [intent] or buy premium.
     */
    fun show(intent: Intent) {
        val v = LayoutInflater.from(activity).inflate(R.layout.view_locked_content, null)

        val durationText = v.findViewById<TextView>(R.id.duration_text)
        // Converts MitaVel.cacheDurationMillis to whole minutes, truncating, so 90,000 ms is shown
        // as 1.
        durationText.setText(activity.getString(R.string.duration_in_minutes, Duration.ofMillis(MitaVel.cacheDurationMillis).toMinutes()))

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.locked)
            .setView(v)
            .setNegativeButton(R.string.ignore) { d, _ -> }
            .show()

        val loadingIndicator = v.findViewById<ProgressBar>(R.id.interstitial_ad_progress)
        setupAdButton(v, dialog, loadingIndicator, intent)
        setupPurchaseButton(v, dialog)
    }

    private fun setupPurchaseButton(v: View, dialog: AlertDialog) {
        val purchaseButton = v.findViewById<Button>(R.id.purchase_button)
        purchaseButton.setOnClickListener { onPurchaseClicked(dialog, this, it) }
    }

    private fun onPurchaseClicked(dialog: AlertDialog, premiumDialog: PremiumDialog, v: View) {
        dialog.dismiss()
        premiumDialog.analytics.logEvent("purchase_premium_selected", null)
        PremiumFragment.newInstance().show(premiumDialog.fragmentManager, null)
    }

    private fun setupAdButton(v: View, dialog: AlertDialog, bar: ProgressBar, intent: Intent) {
        val viewAdButton = v.findViewById<Button>(R.id.view_ad_button)

        // A new AdUnlocker is made for each dialog, so each call to show loads its own ad, and
        // loaded or failed state never carries over to another dialog.
        val adUnlocker = AdUnlocker(activity)
        // Loading starts as soon as the dialog opens, and loadRewardedAd enables the button from
        // its callbacks.
        adUnlocker.loadRewardedAd(viewAdButton, bar)
        viewAdButton.setOnClickListener {
            onWatchAdClicked(this, adUnlocker, dialog, intent, it)
        }
    }

    private fun onWatchAdClicked(pd: PremiumDialog, adUnlocker: AdUnlocker, dialog: AlertDialog, intent: Intent, it: View) {
        // This is logged on every click, even when showRewardedAd ends up doing nothing because no
        // ad is ready.
        pd.analytics.logEvent("view_ad_to_unlock_curated_lists", null)
        adUnlocker.showRewardedAd(dialog, intent)
    }

}
