/*
 * Builds one PurchaseRecord from a JSON object by reading the whole tree and pulling each field by
 * name. The source string and the integer state code are converted through the PurchaseRecord enum
 * factories, and the millisecond timestamp becomes a UTC time.
 */
package app.json

import purchases.PurchaseRecord
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

class PurchaseDeserializer : JsonDeserializer<PurchaseRecord>() {

    override fun deserialize(parser: JsonParser, context: DeserializationContext): PurchaseRecord {
        val json = context.readTree(parser)
        val active = json["isActive"].asBoolean()
        val consumed = json["isConsumed"].asBoolean()
        val from = PurchaseRecord.PurchaseSource.fromString(json["purchasedFrom"].asText())
        val sku = json["sku"].asText()
        val timestamp = json["purchaseTimeMillis"].asLong()
        val orderId = json["orderId"].asText()
        val purchaseToken = json["purchaseToken"].asText()
        // The raw integer code is read first and only then mapped through fromCode to a
        // PurchaseState.
        val purchaseState = json["purchaseState"].asInt()
        val state = PurchaseRecord.PurchaseState.fromCode(purchaseState)
        // Epoch milliseconds are interpreted in UTC regardless of the device zone; for example,
        // 1500 becomes one and a half seconds past the epoch.
        val purchaseTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC)
        return PurchaseRecord(
            isActive = active,
            isConsumed = consumed,
            purchasedFrom = from,
            sku = sku,
            purchaseTime = purchaseTime,
            orderId = orderId,
            purchaseToken = purchaseToken,
            purchaseState = state
        )
    }
}
