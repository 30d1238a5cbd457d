/*
 * Turns a CheckInRequest into a JSON object keyed by the request's mediaType, which holds the
 * Trakt ids, and then adds an optional message field.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.CheckInRequest

/** Writes a check-in: the movie or episode by Trakt id, and the message. */
class ErrorBodySerializer : JsonSerializer<CheckInRequest>() {
    override fun serialize(value: CheckInRequest, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        // The key is whatever mediaType holds, so it must already be the body's key; for example
        // "movie" with id 5 gives {"movie":{"ids":{"trakt":5}}}.
        gen.writeObjectFieldStart(value.mediaType)
        gen.writeTraktIds(value.mediumId.id)
        gen.writeEndObject()
        // A null message leaves the key out entirely.
        value.message?.let { gen.writeStringField("message", it) }
        gen.writeEndObject()
    }
}
