/*
 * Resumes a suspended consumePurchase call with Unit once Play Billing answers the consume
 * request, whatever its response code or purchase token.
 */
package greenbits.lorlavo.feature.premium

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import kotlin.coroutines.Continuation

internal class ConsumeListener(private val continuation: Continuation<Unit>) : ConsumeResponseListener {
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        continuation.resumeWith(Result.success(Unit))
    }
}
