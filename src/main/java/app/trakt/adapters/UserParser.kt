/*
 * Builds a TraktUser from one JSON user object. The username, the private flag and ids.slug are
 * required. The name and the images.avatar.full URL are read with null-safe calls, so their
 * absence leaves null.
 */
package app.trakt.adapters

import app.model.TraktUser
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import data.mapper.optString

class UserParser : JsonDeserializer<TraktUser>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): TraktUser {
        val rootNode = context.readTree(parser)

        return TraktUser(
            username = rootNode.get("username").asText(),
            isPrivate = rootNode.get("private").asBoolean(),
            // An empty name is treated as no name.
            name = rootNode.get("name")?.optString()?.ifEmpty { null },
            slug = rootNode.get("ids").get("slug").asText(),
            avatarUrl = rootNode
                .get("images")
                ?.get("avatar")
                ?.get("full")
                ?.asText(),
        )
    }
}
