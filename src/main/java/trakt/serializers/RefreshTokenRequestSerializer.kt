/*
 * Builds the OAuth refresh-grant body from a RefreshRequest.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.RefreshRequest

/** Writes the refresh token for oauth/token. */
class RefreshTokenRequestSerializer : JsonSerializer<RefreshRequest>() {
    override fun serialize(value: RefreshRequest, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        gen.writeStringField("refresh_token", value.refreshToken)
        // grant_type is a constant, so only the token varies; for example, token abc gives
        // {"refresh_token":"abc","grant_type":"refresh_token"}.
        gen.writeStringField("grant_type", "refresh_token")
        gen.writeEndObject()
    }
}
