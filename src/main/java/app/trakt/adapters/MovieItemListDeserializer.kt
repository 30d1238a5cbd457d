/*
 * Decodes a top-level JSON array in which each element is a movie object. Each element is read as
 * TitleDetails through the parser's codec, and the validated list is wrapped in PopularMovies.
 */
package app.trakt.adapters

import app.media.PopularMovies
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class MovieItemListDeserializer : JsonDeserializer<PopularMovies>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): PopularMovies {
        return PopularMovies.of(readMovieItems(parser, context))
    }

    fun readMovieItems(parser: JsonParser, context: DeserializationContext): List<TitleDetails> {
        val node = context.readTree(parser)
        val movies = mutableListOf<TitleDetails>()
        node.forEach {
            // The element is passed whole, with no "movie" key lookup, so the movie fields must
            // sit directly in each array entry.
            movies.add(it.traverse(parser.codec).readValueAs(TitleDetails::class.java))
        }
        return PopularMovies.validateMovies(movies)
    }
}
