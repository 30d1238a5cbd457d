/*
 * Splits ItemListRequest.items into arrays keyed by kind() and lets Jackson write each id.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.ItemListRequest

/** Writes items by kind, as the sync add and remove calls take them. */
class SyncItemListSerializer : JsonSerializer<ItemListRequest>() {
    override fun serialize(value: ItemListRequest, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        // For example, [SeasonKey a, ShowKey b, SeasonKey c] gives {"seasons":[a,c],"shows":[b]};
        // groupBy keeps first-seen order, and an empty list gives {}.
        for ((kind, ids) in value.items.groupBy { it.kind() }) {
            gen.writeArrayFieldStart(kind)
            ids.forEach { serializers.defaultSerializeValue(it, gen) }
            gen.writeEndArray()
        }
        gen.writeEndObject()
    }
}
