/*
 * Implementers get the outcome through a single callback, PREMIUM or NOT_PREMIUM.
 */
package premium

/**
 * Keeps the premium status that a purchase gives.
 */
interface PremiumStatusSaver {
    fun onPremiumStatus(premiumStatus: PremiumStatus)
}
