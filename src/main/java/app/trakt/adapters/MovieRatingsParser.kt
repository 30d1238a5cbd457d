/*
 * Pairs each element's movie, bound to TitleDetails through the parser's codec, with its rating
 * number. The pairs are returned as UserMovieRatings in array order.
 */
package app.trakt.adapters

import app.media.UserMovieRatings
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class MovieRatingsParser : JsonDeserializer<UserMovieRatings>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): UserMovieRatings {
        val rootNode: JsonNode = context.readTree(parser)

        val list = ArrayList<Pair<TitleDetails, Int>>(rootNode.size())

        for (node in rootNode) {
            // A non-numeric rating becomes 0 through asInt; the value is stored as read, with no
            // range check.
            val rating: Int = node.get("rating").asInt()
            val movie = node
                .get("movie")
                .traverse(parser.codec)
                .readValueAs<TitleDetails>(TitleDetails::class.java)

            list.add(movie to rating)
        }

        return UserMovieRatings(list)
    }
}
