/*
 * Pairs a billing status with the purchases a purchase query returned.
 */
package billing

import com.android.billingclient.api.BillingResult

data class PurchasesResult(
    val billingResult: BillingResult,
    val purchasesList: List<*>
)
