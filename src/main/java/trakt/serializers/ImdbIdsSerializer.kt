/*
 * Uses the same body shape as ImdbHistorySerializer but without watch times: every id in
 * ImdbIds.ids becomes {"ids":{"imdb":id}} inside one movies array.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.ImdbIds

/** Writes movies by IMDb id. */
class ImdbIdsSerializer : JsonSerializer<ImdbIds>() {
    override fun serialize(value: ImdbIds, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        gen.writeArrayFieldStart("movies")
        // Each element is written once, in the collection's own order; an empty collection gives
        // {"movies":[]}.
        for (imdbId in value.ids) {
            gen.writeStartObject()
            gen.writeObjectFieldStart("ids")
            gen.writeStringField("imdb", imdbId)
            gen.writeEndObject()
            gen.writeEndObject()
        }
        gen.writeEndArray()
        gen.writeEndObject()
    }
}
