/*
 * Wraps a Play Billing client to sell and check one in-app product, premium_simple. Every suspend
 * operation goes through runLocked, which serializes calls with one mutex and connects first when
 * the client is not ready. initialize must run before any of them because the client is a lateinit
 * field. Purchases started by launchPurchaseFlow report back later through the listener from
 * purchasesUpdatedListener, which acknowledges the purchase when needed and publishes the outcome
 * on purchaseState. queryPurchase and hasPendingPurchase read the stored purchases directly, and
 * clearPurchaseState resets the published outcome to null.
 */
package greenbits.lorlavo.feature.premium

import android.app.Activity
import app.model.ProductPrice
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class BillingManager {

    /**
     * Thrown inside the suspend queries when the billing service answers with a response code
     * other than OK.
     */
    class BillingException : RuntimeException()

    companion object {
        private const val SIMPLE_PREMIUM = "premium_simple"
    }

    private lateinit var billingClient: BillingClient

    private val mutex = Mutex()

    /**
     * Holds the latest purchase outcome; null means there has been no outcome since start or since
     * clearPurchaseState.
     */
    private val purchaseFlow = MutableStateFlow<PurchaseResult?>(null)
    open val purchaseState: StateFlow<PurchaseResult?> get() = purchaseFlow

    // Runs the block under the lock, connecting to the billing service first when it is not ready.
    private suspend fun <T> runLocked(block: suspend () -> T): T {
        // Mutex is not reentrant, so a block must never call another runLocked method or it will
        // wait on itself.
        return mutex.withLock {
            if (isReady) {
                block()
            } else {
                // join suspends until one of the two listener callbacks completes the job.
                connect().join()
                block()
            }
        }
    }

    /**
     * Written from billing callbacks and read inside runLocked, so Volatile keeps the flag visible
     * across threads; clearing it on disconnect makes the next locked call reconnect.
     */
    @Volatile
    private var isReady = false

    // The returned job completes once the connection attempt has finished or the service disconnected.
    private fun connect(): Job {
        val job = Job()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isReady = true
                }
                // Completed whatever the response code, so a setup that does not return OK never
                // leaves runLocked waiting.
                job.complete()
            }
            override fun onBillingServiceDisconnected() {
                isReady = false
                job.complete()
            }
        })
        return job
    }

    /**
     * Only the first product id of a purchase is compared, so a purchase counts as premium when
     * its first product is premium_simple.
     */
    private fun isPremium(purchase: Purchase): Boolean = purchase.products.first() == SIMPLE_PREMIUM

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Only the first premium purchase in the update is handled; an update without one
            // leaves purchaseState unchanged.
            val purchase = purchases?.firstOrNull { isPremium(it) }
            if (purchase != null) {
                // PURCHASED either publishes Successful at once or acknowledges first; PENDING
                // publishes Pending; any other state publishes nothing.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (purchase.isAcknowledged) {
                        purchaseFlow.value = PurchaseResult.Successful(purchase)
                    } else {
                        val ackParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        // Successful is published only after Play answers the acknowledgement, in
                        // onAcknowledged.
                        billingClient.acknowledgePurchase(ackParams) {
                            onAcknowledged(purchase, it)
                        }
                    }
                } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    purchaseFlow.value = PurchaseResult.Pending(purchase)
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            purchaseFlow.value = PurchaseResult.UserCancelled
        } else {
            // Every other response code, such as a service or network error, maps to
            // CancelledOnError.
            purchaseFlow.value = PurchaseResult.CancelledOnError
        }
    }

    /**
     * Results of launchPurchaseFlow arrive only through a PurchasesUpdatedListener, so
     * purchaseState changes after a launched flow only when the billing client was built with this
     * one.
     */
    fun purchasesUpdatedListener() =
        PurchasesUpdatedListener { billingResult, purchases ->
            onPurchasesUpdated(billingResult, purchases)
        }

    private fun onAcknowledged(purchase: Purchase, billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchaseFlow.value = PurchaseResult.Successful(purchase)
        } else {
            purchaseFlow.value = PurchaseResult.CancelledOnError
        }
    }

    open suspend fun consumePurchase(token: String) {
        runLocked {
            // suspendCoroutine bridges the callback API; ConsumeListener resumes it once Play
            // answers, so the lock is held until then.
            suspendCoroutine<Unit> { cont ->
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(token)
                    .build()
                billingClient.consumeAsync(consumeParams, ConsumeListener(cont))
            }
        }
    }

    sealed class PurchaseResult {
        data object FlowNotStarted : PurchaseResult() {
            override fun toString(): String = "BillingFlowDidNotStart"
        }

        data object UserCancelled : PurchaseResult() {
            override fun toString(): String = "UserCancelled"
        }

        data object CancelledOnError : PurchaseResult() {
            override fun toString(): String = "CancelledDueToErrorInOrderProcess"
        }

        data class Successful(val purchase: Purchase) : PurchaseResult() {
            override fun toString(): String = "PurchaseSuccessful(purchase=$purchase)"
        }

        data class Pending(val purchase: Purchase) : PurchaseResult() {
            override fun toString(): String = "PurchasePending(purchase=$purchase)"
        }
    }

    /**
     * Returns the premium purchase if it is PURCHASED (acknowledged first when needed) or PENDING,
     * success(null) when there is none or it is in another state, and failure when the query or
     * the acknowledgement does not return OK.
     */
    open suspend fun queryPurchase(): Result<Purchase?> = runLocked {
        try {
            val result = billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )

            if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK)
                throw BillingException()

            // The lazy sequence stops at the first premium purchase.
            val simplePurchase = result.purchasesList.asSequence()
                .filter(::isPremium)
                .firstOrNull()

            when {
                simplePurchase == null -> Result.success(null)

                simplePurchase.purchaseState != Purchase.PurchaseState.PURCHASED ->
                    Result.success(
                        if (simplePurchase.purchaseState == Purchase.PurchaseState.PENDING) {
                            simplePurchase
                        } else {
                            null
                        }
                    )

                simplePurchase.isAcknowledged -> Result.success(simplePurchase)

                else -> {
                    val ackResult = billingClient.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(simplePurchase.purchaseToken)
                            .build()
                    )
                    if (ackResult.responseCode != BillingClient.BillingResponseCode.OK)
                        throw BillingException()

                    Result.success(simplePurchase)
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A non-OK query answers false, so an error reads the same as having no pending purchase.
     */
    open suspend fun hasPendingPurchase(): Boolean = runLocked {
        val result = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        when (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            true -> result.purchasesList.asSequence().filter(::isPremium).any {
                it.purchaseState == Purchase.PurchaseState.PENDING
            }
            else -> false
        }
    }

    /**
     * Only a failure to start is reported here, as FlowNotStarted; the purchase outcome comes
     * later through the listener.
     */
    open suspend fun launchPurchaseFlow(activity: Activity, productPrice: ProductPrice) {
        runLocked {
            val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productPrice.productDetails)
                            .build()
                    )
                )
                .build()

            val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                purchaseFlow.value = PurchaseResult.FlowNotStarted
            }
        }
    }

    /**
     * A non-OK response throws BillingException to the caller; an OK response without the product
     * gives success(null).
     */
    open suspend fun fetchPremiumPrice(): Result<ProductPrice?> = runLocked {
        val result = billingClient.queryProductDetails(
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(SIMPLE_PREMIUM)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                )
                .build()
        )

        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK)
            throw BillingException()

        val productPrice = result.productDetailsList
            ?.firstOrNull { it.productId == SIMPLE_PREMIUM }
            ?.let(::ProductPrice)
        Result.success(productPrice)
    }

    /**
     * Setting null lets a later equal outcome, such as a second UserCancelled, register as a
     * change, since StateFlow drops values equal to the current one.
     */
    open fun clearPurchaseState() {
        purchaseFlow.value = null
    }

    fun endConnection() {
        billingClient.endConnection()
    }

    /**
     * Stores the client without connecting; the first locked call connects it.
     */
    fun initialize(billingClient: BillingClient) {
        this.billingClient = billingClient
    }
}
