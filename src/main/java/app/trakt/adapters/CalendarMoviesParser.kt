/*
 * Turns a JSON array of calendar entries into CalendarMovies in array order. Each element's movie
 * object is bound to TitleDetails through the parser's codec, and its date-only released value is
 * widened to a zoned date-time.
 */
package app.trakt.adapters

import app.media.CalendarMovies
import app.model.CalendarMovie
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime

class CalendarMoviesParser : JsonDeserializer<CalendarMovies>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): CalendarMovies {
        val rootNode: JsonNode = context.readTree(parser)

        val list = ArrayList<CalendarMovie>(rootNode.size())

        for (node in rootNode) {
            val movie: TitleDetails = node
                .get("movie")
                .traverse(parser.codec)
                .readValueAs<TitleDetails>(TitleDetails::class.java)

            val released: LocalDate = LocalDate.parse(node["released"].asText())

            // A released day carries no time or zone, so it is pinned to 00:00 at offset UTC and
            // the day itself stays unchanged.
            val dateTime: ZonedDateTime = ZonedDateTime.of(released, LocalTime.MIDNIGHT, ZoneOffset.UTC)

            list.add(
                CalendarMovie(
                    movie = movie,
                    released = dateTime,
                ),
            )
        }

        return CalendarMovies(list)
    }
}
