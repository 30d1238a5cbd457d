/*
 * Writes a TraktId as an object that holds only its ids block, using the same writeTraktIds helper
 * as the other serializers.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import movies.id.TraktId

/** Writes a Trakt id as {"ids": {"trakt": id}}. */
class TraktIdSerializer : JsonSerializer<TraktId>() {
    override fun serialize(value: TraktId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        gen.writeTraktIds(value.id)
        gen.writeEndObject()
    }
}
