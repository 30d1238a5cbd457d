/*
 * Reads the "user" member of a JSON object as a TraktUser through the same codec and wraps it in a
 * Friend.
 */
package app.trakt.adapters

import app.media.Friend
import app.model.TraktUser
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class UserWrapperParser : JsonDeserializer<Friend>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Friend {
        // This is the same shape that UserParser2 reads; only the wrapper differs, Friend instead
        // of Follower.
        val user = ctxt
            .readTree(p)
            .path("user")
            .traverse(p.codec)
            .readValueAs(TraktUser::class.java)
        return Friend(user)
    }

}
