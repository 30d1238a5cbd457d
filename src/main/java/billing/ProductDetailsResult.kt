/*
 * Pairs a billing status with queried product details, which may be null.
 */
package billing

import com.android.billingclient.api.BillingResult

data class ProductDetailsResult(
    val billingResult: BillingResult,
    val productDetailsList: List<*>?
)
