/*
 * Builds a Translation from one JSON translation object. Title, overview and tagline are optional:
 * null-safe calls give null for a missing key, and overview and tagline also turn an empty result
 * into null. The language is required.
 */
package app.trakt.adapters

import app.model.Translation
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import data.mapper.optString

class TitleInfoParser : JsonDeserializer<Translation>() {
    override fun deserialize(
        parser: JsonParser,
        context: DeserializationContext,
    ): Translation {
        val rootNode: JsonNode = context.readTree(parser)

        // "title": ""
        val title = rootNode.get("title")?.optString()

        // "overview": ""
        val overview = rootNode
            .get("overview")
            ?.optString()
            ?.ifEmpty { null }

        // Unlike the other fields, this chain has no null-safe call, so a missing language key
        // throws.
        val language = rootNode.get("language").asText()

        // "tagline": ""
        val tagLine = rootNode
            .get("tagline")
            ?.optString()
            ?.ifEmpty { null }

        return Translation(
            title = title,
            overview = overview,
            tagline = tagLine,
            language = language,
        )
    }
}
