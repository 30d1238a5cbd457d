/*
 * There is no argument: which callback is called is the outcome.
 */
package purchases

/** Hears the outcome of a purchase sync: premium or not. */
interface PurchaseStateListener {
    fun onPremium()
    fun onNotPremium()
}
