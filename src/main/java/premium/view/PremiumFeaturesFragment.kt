/*
 * A plain information dialog with a title, the premium features text and an OK button that only
 * closes it.
 */
package premium.view

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import greenbits.moviepal.R

/**
 * Tells a user who already owns premium what it gives.
 */
class PremiumFeaturesFragment : DialogFragment() {
    /**
     * As a DialogFragment, the dialog is rebuilt by the fragment manager after rotation instead of
     * vanishing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.premium_activated)
            .setMessage(R.string.premium_features)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        // JvmStatic lets Java callers write PremiumFeaturesFragment.newInstance() without
        // Companion.
        @JvmStatic
        fun newInstance() = PremiumFeaturesFragment()
    }
}
