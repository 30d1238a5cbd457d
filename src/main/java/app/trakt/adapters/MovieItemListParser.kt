/*
 * Reads an array of wrapper objects into a MovieItemList by deserializing each element's "movie"
 * member as TitleDetails through the same codec, in array order.
 */
package app.trakt.adapters

import app.media.MovieItemList
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class MovieItemListParser : JsonDeserializer<MovieItemList>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MovieItemList {
        val json = ctxt.readTree(p)
        val movies = ArrayList<TitleDetails>(json.size())

        for (node in json) {
            // For an absent key, path yields a missing node rather than null, so the lookup itself
            // does not fail. Whatever readValueAs returns is added unchecked.
            val movie = node
                .path("movie")
                .traverse(p.codec)
                .readValueAs(TitleDetails::class.java)
            movies.add(movie)
        }

        return MovieItemList(movies)
    }

}
