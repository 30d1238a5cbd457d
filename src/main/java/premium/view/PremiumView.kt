/*
 * Every call returns nothing, so the presenter drives the dialog one way.
 */
package premium.view

import androidx.fragment.app.FragmentActivity

/**
 * What PremiumPresenter shows on the premium dialog.
 */
interface PremiumView {
    /**
     * Matches Fragment.requireActivity, so a fragment implementing this gets it without extra
     * code.
     */
    fun requireActivity(): FragmentActivity
    fun showProgress()
    fun hideProgress()
    fun showLoadError()
    fun clearError()
    fun openLogin()
    fun showPurchaseSuccess()
    fun showPurchaseError()
    fun onPurchaseFinished()
    fun showPremiumFeatures()
    fun showPremiumPromo()
    fun showRestoreError()
}
