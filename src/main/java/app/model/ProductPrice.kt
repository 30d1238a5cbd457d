/*
 * Returns the formatted one-time purchase price of a Play Billing product, and throws when the
 * product has no such offer.
 */
package app.model

import com.android.billingclient.api.ProductDetails

open class ProductPrice(val productDetails: ProductDetails) {

    open fun formatPrice():String{
        val offerDetails = productDetails.oneTimePurchaseOfferDetails
        return offerDetails!!.formattedPrice
    }
}
