/*
 * Pairs a user id with a Play Billing purchase for verification.
 */
package movies

import com.android.billingclient.api.Purchase

data class PremiumPurchase(
    val userId: String,
    val purchase: Purchase
)
