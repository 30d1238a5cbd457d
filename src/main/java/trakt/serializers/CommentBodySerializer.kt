/*
 * Jackson serializer for an edit: only the new text and spoiler flag, since the comment's id is
 * not part of this body.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.EditCommentRequest

/** Writes an edited comment. */
class CommentBodySerializer : JsonSerializer<EditCommentRequest>() {
    override fun serialize(value: EditCommentRequest, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        // The field names are the ones the comment API reads; the body is
        // {"comment":…,"spoiler":…}.
        gen.writeStringField("comment", value.commentMarkdown)
        gen.writeBooleanField("spoiler", value.isSpoiler)
        gen.writeEndObject()
    }
}
