/*
 * Reads the added.movies number of a JSON object into an AddedMoviesCount. A non-numeric value
 * becomes 0 through asInt, and a missing added object makes the chained get throw.
 */
package app.trakt.adapters

import app.media.AddedMoviesCount
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class AddedMoviesCountParser : JsonDeserializer<AddedMoviesCount>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): AddedMoviesCount {
        val rootNode: JsonNode = context.readTree(parser)

        val count = rootNode.get("added").get("movies").asInt()

        return AddedMoviesCount(count)
    }
}
