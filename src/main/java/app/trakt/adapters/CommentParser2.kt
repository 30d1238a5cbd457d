/*
 * Reads one JSON object and wraps its "comment" member, deserialized as a Comment through the same
 * codec, in a CommentResult.
 */
package app.trakt.adapters

import app.media.CommentResult
import app.trakt2.Comment
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class CommentParser2 : JsonDeserializer<CommentResult>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): CommentResult {
        // The value is buffered as a tree first so that the nested member can be re-read on its
        // own with the codec.
        val comment = ctxt
            .readTree(p)
            .path("comment")
            ?.traverse(p.codec)
            ?.readValueAs(Comment::class.java)
        return CommentResult(comment)
    }

}
