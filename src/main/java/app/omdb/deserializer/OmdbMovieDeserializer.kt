/*
 * Parses the reply into a tree and picks fields by name. Each field is converted on its own, so
 * one bad value nulls only that field.
 */
package app.omdb.deserializer

import app.model.ImdbMedia
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Reads an OMDb record. OMDb writes "N/A" for what it doesn't know, and "Response": "False" when
 * it has no record, which reads as the empty record.
 */
class OmdbMovieDeserializer : JsonDeserializer<ImdbMedia>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): ImdbMedia {
        val node: JsonNode = parser.codec.readTree(parser)
        // Checked before any field is read, so a no-record reply never reaches the conversions
        // below.
        if (node["Response"]?.asText() == "False") return ImdbMedia.empty()
        fun text(name: String) = node[name]?.asText()?.takeUnless { it == "N/A" }
        // Ratings, an array of Source/Value objects, becomes a map keyed by source. A repeated
        // source keeps its last value, and a missing array gives an empty map.
        val ratings = node["Ratings"]?.associate { it["Source"].asText() to it["Value"].asText() } ?: emptyMap()
        // For example, imdbVotes "1,234,567" gives 1234567, Rotten Tomatoes "87%" gives 87 and
        // Metacritic "74/100" gives 74; non-numeric text gives null.
        return ImdbMedia(
            id = text("imdbID") ?: "",
            imdbRating = text("imdbRating")?.toFloatOrNull(),
            votes = text("imdbVotes")?.replace(",", "")?.toIntOrNull(),
            director = text("Director"),
            releaseDate = text("Released")?.let {
                // Expects dates like "16 Jul 2010". Locale.US keeps month names English on any
                // device, and a date that fails to parse becomes null.
                runCatching { LocalDate.parse(it, DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)) }.getOrNull()
            },
            rottenTomatoesRating = ratings["Rotten Tomatoes"]?.removeSuffix("%")?.toIntOrNull(),
            metacriticRating = ratings["Metacritic"]?.substringBefore('/')?.toIntOrNull(),
        )
    }
}
