// Stand-in for Play Billing: no store is reached. The client connects at once and answers unpaid:
// it holds no purchases and offers no products, and a billing flow can't start, unless a test's own
// call puts a purchase in `owned`, a product in `offered` or the purchase a flow ends in in `checkout`.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String = "")

class Purchase internal constructor(
    val products: List<String>,
    val purchaseToken: String,
    val purchaseState: Int,
    val isAcknowledged: Boolean,
) {
    @Deprecated("Use products")
    val skus: List<String> get() = products

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails internal constructor(val productId: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>)
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String): Builder = apply { this.token = token }
        fun build(): AcknowledgePurchaseParams = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic fun newBuilder(): Builder = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String): Builder = apply { this.token = token }
        fun build(): ConsumeParams = ConsumeParams(token)
    }

    companion object {
        @JvmStatic fun newBuilder(): Builder = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = BillingClient.ProductType.INAPP
        fun setProductType(type: String): Builder = apply { this.type = type }
        fun build(): QueryPurchasesParams = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic fun newBuilder(): Builder = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = BillingClient.ProductType.INAPP
            fun setProductId(id: String): Builder = apply { this.id = id }
            fun setProductType(type: String): Builder = apply { this.type = type }
            fun build(): Product = Product(id, type)
        }

        companion object {
            @JvmStatic fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = emptyList<Product>()
        fun setProductList(products: List<Product>): Builder = apply { this.products = products }
        fun build(): QueryProductDetailsParams = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            fun setProductDetails(details: ProductDetails): Builder = apply { this.details = details }
            fun build(): ProductDetailsParams = ProductDetailsParams(details)
        }

        companion object {
            @JvmStatic fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>): Builder = apply { this.list = list }
        fun build(): BillingFlowParams = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic fun newBuilder(): Builder = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * Does nothing here, and build() also accepts a missing listener, while Play Billing's
         * build() throws without both.
         */
        fun enablePendingPurchases(): Builder = this
        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }
        fun build(): BillingClient = BillingClient(listener)
    }

    /**
     * No call checks this flag, so calls made before startConnection or after endConnection still
     * answer OK, where Play Billing gives SERVICE_DISCONNECTED.
     */
    private var connected = false
    private val ok = BillingResult(BillingResponseCode.OK)

    val isReady: Boolean get() = connected

    private fun main(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        main { listener.onBillingSetupFinished(ok) }
    }

    fun endConnection() {
        connected = false
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // params is ignored, so every owned purchase comes back whatever its type, while Play
        // Billing filters by product type.
        main { listener.onQueryPurchasesResponse(ok, synchronized(owned) { ArrayList(owned) }) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        main { listener.onProductDetailsResponse(ok, offered.filterTo(ArrayList()) { it.productId in ids }) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // A held token gets OK, but its Purchase keeps isAcknowledged as it was built, where a
        // later Play Billing query would show it acknowledged.
        val held = synchronized(owned) { owned.any { it.purchaseToken == params.purchaseToken } }
        main { listener.onAcknowledgePurchaseResponse(if (held) ok else BillingResult(BillingResponseCode.ITEM_NOT_OWNED)) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        // Every consume fails as not owned, even for a token in owned, which also stays there,
        // while Play Billing consumes an owned item.
        main { listener.onConsumeResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // params and activity are ignored: any set checkout purchase is granted at once, whatever
        // products were asked for, and no purchase screen shows.
        val purchase = checkout ?: return BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "The store can't be reached")
        checkout = null
        synchronized(owned) { owned.add(purchase) }
        main { listener?.onPurchasesUpdated(ok, mutableListOf(purchase)) }
        return ok
    }

    companion object {
        @JvmStatic fun newBuilder(context: Context): Builder = Builder(context)

        /** The purchases the store holds for this device: none, unless a test's own call adds one. */
        val owned = ArrayList<Purchase>()

        /** The products the store offers: none, unless a test's own call adds one. */
        val offered = ArrayList<ProductDetails>()

        /** The purchase that the next billing flow ends in: none, unless a test's own call sets it. */
        var checkout: Purchase? = null
    }
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult {
    val result = CompletableDeferred<PurchasesResult>()
    queryPurchasesAsync(params) { billingResult, purchases -> result.complete(PurchasesResult(billingResult, purchases)) }
    return result.await()
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
    val result = CompletableDeferred<ProductDetailsResult>()
    queryProductDetailsAsync(params) { billingResult, details -> result.complete(ProductDetailsResult(billingResult, details)) }
    return result.await()
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val result = CompletableDeferred<BillingResult>()
    acknowledgePurchase(params) { result.complete(it) }
    return result.await()
}
