/*
 * Builds a single {"movies":[...]} body from ImdbHistory.watched, with one element per IMDb id and
 * its watch time as text.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.ImdbHistory

/** Writes movies by IMDb id with when each was watched. */
class ImdbHistorySerializer : JsonSerializer<ImdbHistory>() {
    override fun serialize(value: ImdbHistory, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        gen.writeArrayFieldStart("movies")
        // Elements come out in the iteration order of watched; when nothing was watched the body
        // is {"movies":[]}.
        for ((imdbId, watchedAt) in value.watched) {
            gen.writeStartObject()
            gen.writeObjectFieldStart("ids")
            gen.writeStringField("imdb", imdbId)
            gen.writeEndObject()
            // The time is sent as its toString() text, so an entry (tt1, t) becomes
            // {"ids":{"imdb":"tt1"},"watched_at":"<t as text>"}.
            gen.writeStringField("watched_at", watchedAt.toString())
            gen.writeEndObject()
        }
        gen.writeEndArray()
        gen.writeEndObject()
    }
}
