/*
 * Gathers the movie object of each element of a JSON array into AnticipatedMovies, in array order.
 * Every other key of an element is ignored, and each movie is bound to TitleDetails through the
 * parser's codec.
 */
package app.trakt.adapters

import app.media.AnticipatedMovies
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class MovieListParser : JsonDeserializer<AnticipatedMovies>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): AnticipatedMovies {
        val rootNode: JsonNode = context.readTree(parser)

        val list = ArrayList<TitleDetails>(rootNode.size())

        for (node in rootNode) {
            val movie = node
                .get("movie")
                .traverse(parser.codec)
                .readValueAs<TitleDetails>(TitleDetails::class.java)

            list.add(movie)
        }

        return AnticipatedMovies(list)
    }
}
