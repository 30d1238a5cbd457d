/*
 * Reads a watch history array into MovieHistory, pairing each element's "movie" member, read as
 * TitleDetails, with its "watched_at" time, in array order.
 */
package app.trakt.adapters

import app.media.MovieHistory
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import java.time.ZonedDateTime

class WatchedMovieListParser : JsonDeserializer<MovieHistory>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MovieHistory {
        val json = ctxt.readTree(p)
        // Each element gives one pair, so a movie that appears in two elements appears twice.
        val movies = ArrayList<Pair<TitleDetails, ZonedDateTime>>(json.size())

        for (node in json) {
            val movie = node
                .path("movie")
                .traverse(p.codec)
                .readValueAs(TitleDetails::class.java)
            // Each element needs "watched_at" as ISO zoned text such as
            // "2021-03-04T20:15:00.000Z", or ZonedDateTime.parse throws.
            val watchedAt = ZonedDateTime.parse(node["watched_at"].asText())
            movies.add(movie to watchedAt)
        }

        return MovieHistory(movies)
    }

}
