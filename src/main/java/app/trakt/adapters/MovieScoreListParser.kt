/*
 * Turns an array of scored search hits into MovieSearchResults. Each hit becomes a
 * ScoredItem.Movie built from its "movie" member and its "score".
 */
package app.trakt.adapters

import app.media.MovieSearchResults
import app.model.ScoredItem
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class MovieScoreListParser : JsonDeserializer<MovieSearchResults>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MovieSearchResults {
        val json = ctxt.readTree(p)
        val items = ArrayList<ScoredItem.Movie>(json.size())

        for (node in json) {
            val movie = node
                .path("movie")
                .traverse(p.codec)
                .readValueAs(TitleDetails::class.java)
            // The double score is narrowed to Float, so 0.8731 becomes 0.8731f. Results keep the
            // array order.
            val score = node["score"].asDouble().toFloat()
            items.add(ScoredItem.Movie(movie, score))
        }

        return MovieSearchResults(items)
    }

}
