/*
 * Reads the "user" member of a JSON object as a TraktUser through the same codec and wraps it in a
 * Follower.
 */
package app.trakt.adapters

import app.media.Follower
import app.model.TraktUser
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class UserParser2 : JsonDeserializer<Follower>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Follower {
        // For an absent "user" key, path yields a missing node rather than null.
        val user = ctxt
            .readTree(p)
            .path("user")
            .traverse(p.codec)
            .readValueAs(TraktUser::class.java)
        return Follower(user)
    }

}
