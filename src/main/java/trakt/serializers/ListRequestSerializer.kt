/*
 * Maps CreateCustomListRequest onto a flat JSON object of five fields; Jackson writes the fields
 * in the order these calls are made.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.CreateCustomListRequest

/** Writes a new custom list's settings. */
class ListRequestSerializer : JsonSerializer<CreateCustomListRequest>() {
    override fun serialize(value: CreateCustomListRequest, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        // The body keys differ from the property names: listName goes out as name, and
        // displayNumbers and allowComments go out as snake_case booleans.
        gen.writeStringField("name", value.listName)
        gen.writeStringField("description", value.description)
        // privacy is passed through as text, and nothing here checks its value.
        gen.writeStringField("privacy", value.privacy)
        gen.writeBooleanField("display_numbers", value.displayNumbers)
        gen.writeBooleanField("allow_comments", value.allowComments)
        gen.writeEndObject()
    }
}
