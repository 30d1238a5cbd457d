/*
 * Maps the six fields of a token response object one to one onto OAuthToken, with expires_in and
 * created_at read as integers. Every key is required: a missing one leaves get returning null and
 * the call throws, while non-numeric numbers become 0.
 */
package app.trakt.adapters

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import oauth.OAuthToken

class OAuthTokenParser : JsonDeserializer<OAuthToken>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): OAuthToken {
        val rootNode = context.readTree(parser)

        return OAuthToken(
            accessToken = rootNode.get("access_token").asText(),
            tokenType = rootNode.get("token_type").asText(),
            expiresIn = rootNode.get("expires_in").asInt(),
            refreshToken = rootNode.get("refresh_token").asText(),
            scope = rootNode.get("scope").asText(),
            createdAt = rootNode.get("created_at").asInt(),
        )
    }
}
