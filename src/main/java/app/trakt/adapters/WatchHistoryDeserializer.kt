/*
 * Reads a watch-history array into pairs of Show and last-watched time. Each "show" is decoded
 * through the parser's codec and the pairs keep array order. They are then validated and wrapped
 * in ShowHistory.
 */
package app.trakt.adapters

import app.media.ShowHistory
import app.model.Show
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import java.time.ZonedDateTime

class WatchHistoryDeserializer : JsonDeserializer<ShowHistory>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): ShowHistory {
        return ShowHistory.of(readWatchHistory(parser, context))
    }

    fun readWatchHistory(parser: JsonParser, context: DeserializationContext): List<Pair<Show, ZonedDateTime>> {
        val node = context.readTree(parser)
        val shows = mutableListOf<Pair<Show, ZonedDateTime>>()
        node.forEach {
            val show = it.path("show").traverse(parser.codec).readValueAs(Show::class.java)
            // "last_watched_at" must be an ISO date-time with offset, such as
            // 2021-03-04T20:15:00.000Z. Other text makes parse throw DateTimeParseException, and a
            // missing key throws at asText.
            val watchDate = ZonedDateTime.parse(it["last_watched_at"].asText())
            shows.add(show to watchDate)
        }
        return ShowHistory.validateShows(shows)
    }
}
