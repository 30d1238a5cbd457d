/*
 * Jackson serializer that writes a FirebaseInstanceIdTokenRequest as a flat JSON object with
 * string fields userId and token.
 */
package app.serializer

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import movies.FirebaseInstanceIdTokenRequest

class AuthTokenSerializer : JsonSerializer<FirebaseInstanceIdTokenRequest>() {

    override fun serialize(value: FirebaseInstanceIdTokenRequest, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        // These literal names are the JSON keys, so renaming them changes the produced JSON.
        gen.writeStringField("userId", value.userId)
        gen.writeStringField("token", value.token)
        gen.writeEndObject()
    }

}
