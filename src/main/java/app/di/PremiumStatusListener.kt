/*
 * Callback for code whose behaviour must follow the user's premium status.
 */
package app.di

import premium.PremiumStatus

/** Hears the premium status at once when registered, then on every change. */
interface PremiumStatusListener {
    fun onPremiumStatusChanged(premiumStatus: PremiumStatus)
}
