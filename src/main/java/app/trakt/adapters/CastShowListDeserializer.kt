/*
 * Reads the "cast" array of a JSON object and decodes each entry's "show" object as Show through
 * the parser's codec. readCastShows passes the list to PersonShows.validateShows, and deserialize
 * wraps the result with PersonShows.of.
 */
package app.trakt.adapters

import app.media.PersonShows
import app.model.Show
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class CastShowListDeserializer : JsonDeserializer<PersonShows>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): PersonShows {
        return PersonShows.of(readCastShows(parser, context))
    }

    fun readCastShows(parser: JsonParser, context: DeserializationContext): List<Show> {
        // If there is no "cast" key, the lookup gives null and forEach throws. An empty array
        // gives an empty list.
        val node = context.readTree(parser)["cast"]
        val movies = mutableListOf<Show>()
        node.forEach {
            movies.add(it["show"].traverse(parser.codec).readValueAs(Show::class.java))
        }
        return PersonShows.validateShows(movies)
    }
}
