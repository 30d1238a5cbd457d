/*
 * Turns one TraktRating into {"ids":{"trakt":n},"rating":r} through the shared writeTraktIds
 * helper.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.TraktRating

/** Writes one rating: the item's ids and its rating from 1 to 10. */
class RatingItemSerializer : JsonSerializer<TraktRating>() {
    override fun serialize(value: TraktRating, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        gen.writeTraktIds(value.id.id)
        // The number is written exactly as given, with no clamping or check, so an item rated 8
        // sends "rating":8.
        gen.writeNumberField("rating", value.rating)
        gen.writeEndObject()
    }
}
