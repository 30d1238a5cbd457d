/*
 * Reads an array of objects, each holding a "movie" member, as TitleDetails into a MovieList,
 * keeping array order.
 */
package app.trakt.adapters

import app.media.MovieList
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class MovieListParser2 : JsonDeserializer<MovieList>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MovieList {
        val json = ctxt.readTree(p)
        val result = ArrayList<TitleDetails>(json.size())

        for (node in json) {
            // Unlike path, get yields null for an absent key, so every element must carry a
            // "movie" member.
            val movie = node.get("movie")
                .traverse(p.codec)
                .readValueAs(TitleDetails::class.java)
            result.add(movie)
        }

        return MovieList(result)
    }

}
