/*
 * Reads a JSON array whose entries hold a movie under a "movie" key and decodes each one as
 * TitleDetails through the parser's codec. The list keeps array order and is validated, then
 * wrapped in MovieWatchlist.
 */
package app.trakt.adapters

import app.media.MovieWatchlist
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class MovieListDeserializer : JsonDeserializer<MovieWatchlist>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): MovieWatchlist {
        return MovieWatchlist.of(readMovies(parser, context))
    }

    fun readMovies(parser: JsonParser, context: DeserializationContext): List<TitleDetails> {
        val node = context.readTree(parser)
        val movies = mutableListOf<TitleDetails>()
        node.forEach {
            // path returns a missing-node object instead of null when "movie" is absent, so the
            // lookup itself cannot throw.
            movies.add(it.path("movie").traverse(parser.codec).readValueAs(TitleDetails::class.java))
        }
        return MovieWatchlist.validateMovies(movies)
    }
}
