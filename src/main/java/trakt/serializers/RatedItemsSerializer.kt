/*
 * Groups the request's ratings by the array key that kind() gives each rating's id, then writes
 * each group as an array and hands every element back to Jackson.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.ItemsRequest

/** Writes ratings by kind, as sync/ratings takes them. */
class RatedItemsSerializer : JsonSerializer<ItemsRequest>() {
    override fun serialize(value: ItemsRequest, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        // groupBy keeps first-seen order, so the arrays appear in the order their kind first
        // occurs; no ratings at all gives {}.
        for ((kind, ratings) in value.ratings.groupBy { it.id.kind() }) {
            gen.writeArrayFieldStart(kind)
            // defaultSerializeValue uses whatever serializer the provider holds for the element's
            // runtime class.
            ratings.forEach { serializers.defaultSerializeValue(it, gen) }
            gen.writeEndArray()
        }
        gen.writeEndObject()
    }
}
