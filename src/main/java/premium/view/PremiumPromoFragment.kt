/*
 * A promo dialog that shares the features message with PremiumFeaturesFragment but has its own
 * promo title; OK just closes it.
 */
package premium.view

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import greenbits.moviepal.R

/**
 * Reminds a user who left the purchase what premium gives.
 */
class PremiumPromoFragment : DialogFragment() {
    /**
     * Built in onCreateDialog, so the fragment manager recreates it after a configuration change.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.premium_promo_title)
            .setMessage(R.string.premium_features)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        // JvmStatic so Java code calls newInstance() directly on the class.
        @JvmStatic
        fun newInstance() = PremiumPromoFragment()
    }
}
