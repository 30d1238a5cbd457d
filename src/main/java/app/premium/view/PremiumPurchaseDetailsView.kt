/*
 * Three outcomes the presenter can report: a purchase record, no subscription, or a failed lookup.
 */
package app.premium.view

import purchases.PurchaseRecord

/**
 * What PremiumPurchaseDetailsPresenter shows: the user's premium purchase, or that there is none.
 */
interface PremiumPurchaseDetailsView {
    fun showDetails(details: PurchaseRecord)
    fun showUnsubscribed()
    fun showError()
}
