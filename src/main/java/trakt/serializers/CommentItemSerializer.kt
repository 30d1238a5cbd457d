/*
 * Jackson serializer for a new comment. It writes a nested object named after the subject's kind
 * and holding its ids, then the text and spoiler flag at the top level, e.g.
 * {"movie":{…},"comment":…,"spoiler":false}.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.PostCommentRequest
import app.trakt2.MediaIdentifier

/** Writes a new comment and the movie, show, season, episode or list it is about. */
class CommentItemSerializer : JsonSerializer<PostCommentRequest>() {
    override fun serialize(value: PostCommentRequest, gen: JsonGenerator, serializers: SerializerProvider) {
        val subject = value.commentSubject
        gen.writeStartObject()
        // A when with no else must cover every MediaIdentifier subtype, so adding a subtype breaks
        // the build here until it gets a name.
        gen.writeObjectFieldStart(
            when (subject) {
                is MediaIdentifier.Movie -> "movie"
                is MediaIdentifier.Show -> "show"
                is MediaIdentifier.Season -> "season"
                is MediaIdentifier.Episode -> "episode"
                is MediaIdentifier.CustomList -> "list"
            }
        )
        // The ids go inside the subject's object, written by the writeTraktIds helper.
        gen.writeTraktIds(subject.traktId.id)
        // Closes the subject object first, so comment and spoiler sit at the top level.
        gen.writeEndObject()
        gen.writeStringField("comment", value.commentMarkdown)
        gen.writeBooleanField("spoiler", value.isSpoiler)
        gen.writeEndObject()
    }
}
