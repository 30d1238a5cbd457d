/*
 * Maps a follow response to FOLLOWED when it has a usable "approved_at" value, and to PENDING
 * otherwise.
 */
package app.trakt.adapters

import app.media.FollowStatus
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import data.mapper.optString

class FollowStatusParser : JsonDeserializer<FollowStatus>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): FollowStatus {
        val node = ctxt.readTree(p)
        // The null check comes first because node["approved_at"] is null for an absent key. After
        // that, optString must also give a non-null value.
        return if (node["approved_at"] != null && node["approved_at"].optString() != null)
            FollowStatus.FOLLOWED
        else
            FollowStatus.PENDING
    }
}
