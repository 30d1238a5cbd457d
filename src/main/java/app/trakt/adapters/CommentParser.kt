/*
 * Builds a Comment from one JSON comment object. The raw comment text is kept as markdown, and it
 * is also passed with the spoiler flag through the injected SpoilerFormatter to get the HTML form.
 * A user_rating of 0 or a non-numeric value is stored as no rating.
 */
package app.trakt.adapters

import app.comments.SpoilerFormatter
import app.trakt2.Comment
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import java.time.ZonedDateTime

class CommentParser(
    private val commentMarkdownToHtmlConverter: SpoilerFormatter,
) : JsonDeserializer<Comment>() {
    /**
     * Example: 8 gives 8, while JSON null or 0 give null; a missing user_rating key throws
     * instead.
     */
    private fun parseUserRating(rootNode: JsonNode): Int? {
        val rating = rootNode
            .get("user_rating")
            .asInt(0)

        return if (rating == 0) {
            null
        } else {
            rating
        }
    }

    private fun parseCommentHtml(rootNode: JsonNode, spoilers: Boolean): String {
        val phrase = rootNode
            .get("comment")
            .asText()

        return commentMarkdownToHtmlConverter.applySpoilers(phrase, spoilers)
    }

    override fun deserialize(parser: JsonParser, context: DeserializationContext): Comment {
        val rootNode: JsonNode = context.readTree(parser)

        val id: Int = rootNode.get("id").asInt()
        val spoilers: Boolean = rootNode.get("spoiler").asBoolean()
        val commentText: String = rootNode.get("comment").asText()
        val commentHtml: String = parseCommentHtml(rootNode, spoilers)
        val userRating: Int? = parseUserRating(rootNode)
        // userSlug is filled from user.ids.slug, not from a user name field.
        val userId: String = rootNode.get("user").get("ids").get("slug").asText()
        // updated_at must be ISO zoned text; anything else throws DateTimeParseException.
        val updatedAt: ZonedDateTime = ZonedDateTime.parse(rootNode["updated_at"].asText())
        val likes: Int = rootNode.get("likes").asInt()

        return Comment(
            id = id,
            commentMarkdown = commentText,
            commentHtml = commentHtml,
            rating = userRating,
            userSlug = userId,
            updatedAt = updatedAt,
            isSpoiler = spoilers,
            numLikes = likes,
        )
    }
}
