/*
 * Jackson serializer for the token request that trades an OAuth sign-in code for tokens.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.AuthCodeRequest

/** Writes the code of the OAuth sign-in for oauth/token. */
class AuthCodeRequestSerializer : JsonSerializer<AuthCodeRequest>() {
    override fun serialize(value: AuthCodeRequest, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        gen.writeStringField("code", value.code)
        // grant_type is fixed: this serializer only writes authorization-code requests, as
        // {"code":…,"grant_type":"authorization_code"}.
        gen.writeStringField("grant_type", "authorization_code")
        gen.writeEndObject()
    }
}
