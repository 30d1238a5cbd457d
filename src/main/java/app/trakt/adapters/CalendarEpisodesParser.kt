/*
 * Turns a JSON array of calendar entries into CalendarShows, keeping array order. Each element's
 * show and episode objects are handed back to the parser's codec for Show and Episode binding, and
 * first_aired is parsed as a zoned date-time.
 */
package app.trakt.adapters

import app.media.CalendarShows
import app.model.CalendarShow
import app.model.Episode
import app.model.Show
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import java.time.ZonedDateTime

class CalendarEpisodesParser : JsonDeserializer<CalendarShows>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): CalendarShows {
        val rootNode: JsonNode = context.readTree(parser)

        // Presized to the element count, because every element yields exactly one entry or throws.
        val list = ArrayList<CalendarShow>(rootNode.size())

        for (node in rootNode) {
            val show: Show = node
                .get("show")
                .traverse(parser.codec)
                .readValueAs<Show>(Show::class.java)

            val episode: Episode = node
                .get("episode")
                .traverse(parser.codec)
                .readValueAs<Episode>(Episode::class.java)

            // Needs ISO zoned text with an offset; any other text throws DateTimeParseException.
            val firstAired: ZonedDateTime = ZonedDateTime.parse(node["first_aired"].asText())

            list.add(
                CalendarShow(
                    show = show,
                    episode = episode,
                    firstAired = firstAired,
                ),
            )
        }

        return CalendarShows(list)
    }
}
