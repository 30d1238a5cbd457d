/*
 * Jackson serializer that writes a WatchlistRequest as one JSON object with one array per media
 * type, each array filled by the entries' default serializer.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.WatchlistRequest
import app.model.MediaType

/** Writes the titles of an IMDb list by kind, in their rank order. */
class SyncItemsSerializer : JsonSerializer<WatchlistRequest>() {
    override fun serialize(value: WatchlistRequest, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        for ((type, entries) in value.entries.groupBy { it.mediaType }) {
            // MOVIE and EPISODE get their own keys and any other type goes under shows. groupBy
            // keeps first-seen order, and no entries gives {}.
            gen.writeArrayFieldStart(when (type) { MediaType.MOVIE -> "movies"; MediaType.EPISODE -> "episodes"; else -> "shows" })
            entries.sortedBy { it.rank }.forEach { serializers.defaultSerializeValue(it, gen) }
            gen.writeEndArray()
        }
        gen.writeEndObject()
    }
}
