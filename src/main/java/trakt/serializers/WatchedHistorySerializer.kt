/*
 * Groups the (id, watch time) pairs of WatchedHistory.watched by the kind() of each id, then
 * writes each pair as {"ids":{"trakt":n},"watched_at":text} under that kind's array.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.WatchedHistory

/** Writes titles with when each was watched, as sync/history takes them. */
class WatchedHistorySerializer : JsonSerializer<WatchedHistory>() {
    override fun serialize(value: WatchedHistory, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        // Arrays appear in the first-seen order of their kind, and pairs keep their order within
        // each array; when nothing was watched the body is {}.
        for ((kind, items) in value.watched.groupBy { it.first.kind() }) {
            gen.writeArrayFieldStart(kind)
            for ((id, watchedAt) in items) {
                gen.writeStartObject()
                gen.writeTraktIds(id.id)
                // The time goes out unchanged as its toString() text.
                gen.writeStringField("watched_at", watchedAt.toString())
                gen.writeEndObject()
            }
            gen.writeEndArray()
        }
        gen.writeEndObject()
    }
}
