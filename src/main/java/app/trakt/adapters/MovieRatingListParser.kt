/*
 * Reads an array of rated movies into MovieRatings, pairing each movie's ids as MovieMetadata with
 * its integer rating, in array order.
 */
package app.trakt.adapters

import app.media.MovieRatings
import app.model.MovieMetadata
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class MovieRatingListParser : JsonDeserializer<MovieRatings>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MovieRatings {
        val json = ctxt.readTree(p)
        val items = ArrayList<Pair<MovieMetadata, Int>>(json.size())

        for (node in json) {
            val rating = node["rating"].asInt()
            // The arguments are positional in the order trakt, slug, imdb, tmdb. All four are read
            // without a fallback, so each row needs "movie" and "ids" objects.
            val movie = MovieMetadata(
                node["movie"]["ids"]["trakt"].asInt(),
                node["movie"]["ids"]["slug"].asText(),
                node["movie"]["ids"]["imdb"].asText(),
                node["movie"]["ids"]["tmdb"].asInt(),
            )
            items.add(movie to rating)
        }

        return MovieRatings(items)
    }

}
