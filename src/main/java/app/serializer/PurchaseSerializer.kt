/*
 * Jackson serializer that writes a PremiumPurchase as a flat JSON object holding the user ID, a
 * fixed store marker, the purchase token and one SKU.
 */
package app.serializer

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import movies.PremiumPurchase

class PurchaseSerializer : JsonSerializer<PremiumPurchase>() {

    override fun serialize(value: PremiumPurchase, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        gen.writeStringField("userId", value.userId)
        gen.writeStringField("purchasedFrom", "play-store")
        gen.writeStringField("purchaseToken", value.purchase.purchaseToken)
        // Only the first SKU is written, and an empty skus list makes first() throw
        // NoSuchElementException.
        gen.writeStringField("sku", value.purchase.skus.first())
        gen.writeEndObject()
    }

}
