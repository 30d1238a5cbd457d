/*
 * Writes one WatchlistEntry as {"ids":{"imdb":id}}, plus listed_at when the entry carries an
 * addedOn time.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.WatchlistEntry

/** Writes one title of an IMDb list by its IMDb id, with when it was listed. */
class RatingBodySerializer : JsonSerializer<WatchlistEntry>() {
    override fun serialize(value: WatchlistEntry, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        gen.writeObjectFieldStart("ids")
        gen.writeStringField("imdb", value.imdbId)
        gen.writeEndObject()
        // A null addedOn omits the key instead of writing null; otherwise the time's toString()
        // text is sent, so {"ids":{"imdb":"tt1"},"listed_at":"<addedOn as text>"}.
        value.addedOn?.let { gen.writeStringField("listed_at", it.toString()) }
        gen.writeEndObject()
    }
}
