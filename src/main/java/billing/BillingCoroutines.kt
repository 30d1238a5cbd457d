/*
 * Suspend wrappers that turn the billing client's callback APIs into single awaited results. Each
 * creates a CompletableDeferred, completes it from the callback, and suspends until that happens;
 * the billing status and any list come back together as a value, never thrown.
 */
package billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CompletableDeferred

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val deferred = CompletableDeferred<BillingResult>()
    acknowledgePurchase(params) { billingResult ->
        deferred.complete(billingResult)
    }
    // If the callback never runs, this await suspends until the calling coroutine is cancelled;
    // the same holds for the two functions below.
    return deferred.await()
}

suspend fun BillingClient.queryProductDetails(
    params: QueryProductDetailsParams
): ProductDetailsResult {
    val deferred = CompletableDeferred<ProductDetailsResult>()
    queryProductDetailsAsync(params) { billingResult, detailsList ->
        deferred.complete(ProductDetailsResult(billingResult, detailsList))
    }
    return deferred.await()
}

suspend fun BillingClient.queryPurchases(
    params: QueryPurchasesParams
): PurchasesResult {
    val deferred = CompletableDeferred<PurchasesResult>()
    queryPurchasesAsync(params) { billingResult, purchases ->
        deferred.complete(PurchasesResult(billingResult, purchases))
    }
    return deferred.await()
}
