/*
 * Builds a CustomList from one JSON list object, but only for personal lists. It reads the ids,
 * name and type first. For any other list type it returns null before touching the user, the dates
 * or the counters, so non-personal lists never need those fields. The user object is bound to
 * TraktUser through the parser's codec.
 */
package app.trakt.adapters

import app.model.CustomList
import app.model.CustomList.ListType
import app.model.CustomList.Privacy
import app.model.TraktUser
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import java.time.ZonedDateTime

class PersonalListParser : JsonDeserializer<CustomList?>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): CustomList? {
        val rootNode = context.readTree(parser)

        val traktId = rootNode.get("ids").get("trakt").asInt()
        val slug = rootNode.get("ids").get("slug").asText()
        val name = rootNode.get("name").asText()
        val type = rootNode.get("type").asText()

        // The type text is mapped by ListType.fromValue, and only a PERSONAL result goes on.
        val listType = ListType.fromValue(type)
        if (listType != ListType.PERSONAL) {
            return null
        }

        val user: TraktUser = rootNode
            .get("user")
            .traverse(parser.codec)
            .readValueAs<TraktUser>(TraktUser::class.java)
        val description: String = rootNode.get("description").asText()
        // Both timestamps must be ISO zoned text or parsing throws.
        val createdAt: ZonedDateTime = ZonedDateTime.parse(rootNode["created_at"].asText())
        val updatedAt: ZonedDateTime = ZonedDateTime.parse(rootNode["updated_at"].asText())
        // Counts that are JSON null or non-numeric become 0; a missing key still throws.
        val itemCount = rootNode.get("item_count").asInt(0)
        val commentCount = rootNode.get("comment_count").asInt(0)
        val allowComments: Boolean = rootNode.get("allow_comments").asBoolean()
        val privacy = Privacy.fromValue(rootNode.get("privacy").asText())
        val likes = rootNode.get("likes").asInt()

        return CustomList(
            id = traktId,
            slug = slug,
            name = name,
            description = description,
            createdAt = createdAt,
            updatedAt = updatedAt,
            itemCount = itemCount,
            commentCount = commentCount,
            user = user,
            allowsComments = allowComments,
            privacy = privacy,
            likes = likes,
            type = listType,
        )
    }
}
