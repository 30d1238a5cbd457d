/*
 * Reads the "cast" array of a JSON object and decodes each entry's "movie" object as TitleDetails
 * through the parser's codec. It passes the list to PersonMovies.validateMovies, and deserialize
 * wraps the result with PersonMovies.of.
 */
package app.trakt.adapters

import app.media.PersonMovies
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class CastMovieListDeserializer : JsonDeserializer<PersonMovies>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): PersonMovies {
        return PersonMovies.of(readCastMovies(parser, context))
    }

    fun readCastMovies(parser: JsonParser, context: DeserializationContext): List<TitleDetails> {
        val node = context.readTree(parser)["cast"]
        val movies = mutableListOf<TitleDetails>()
        node.forEach {
            // Movies keep array order. If an entry has no "movie" key, the lookup gives null and
            // this call throws.
            movies.add(it["movie"].traverse(parser.codec).readValueAs(TitleDetails::class.java))
        }
        return PersonMovies.validateMovies(movies)
    }
}
