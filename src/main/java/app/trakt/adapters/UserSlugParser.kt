/*
 * Extracts user.ids.slug from a JSON object into a UserSlug. Other keys are ignored, and a missing
 * level in that path makes the chained get throw.
 */
package app.trakt.adapters

import app.model.UserSlug
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class UserSlugParser : JsonDeserializer<UserSlug>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): UserSlug {
        val jsonObject = context.readTree(parser)

        val userSlug = jsonObject.get("user")
            .get("ids")
            .get("slug")
            .asText()

        return UserSlug(userSlug)
    }
}
