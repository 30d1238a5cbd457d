/*
 * Sums the movie, show and episode counts in a sync response's "added" object into a single
 * CountResponse.
 */
package app.trakt.adapters

import app.media.CountResponse
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class SyncStatsParser : JsonDeserializer<CountResponse>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): CountResponse {
        val json = ctxt.readTree(p)
        return CountResponse(
            count = (json["added"]["movies"]?.asInt() ?: 0) +
                (json["added"]["shows"]?.asInt() ?: 0) +
                (json["added"]["episodes"]?.asInt() ?: 0)
        )

    }
}
