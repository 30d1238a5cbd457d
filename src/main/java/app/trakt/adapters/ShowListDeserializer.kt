/*
 * Reads a watchlist array whose entries nest their show under "show" and decodes each one as Show
 * through the parser's codec. The ordered list goes to ShowWatchlist for validation and wrapping.
 */
package app.trakt.adapters

import app.media.ShowWatchlist
import app.model.Show
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class ShowListDeserializer : JsonDeserializer<ShowWatchlist>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): ShowWatchlist {
        return ShowWatchlist.of(readShows(parser, context))
    }

    fun readShows(parser: JsonParser, context: DeserializationContext): List<Show> {
        val node = context.readTree(parser)
        val shows = mutableListOf<Show>()
        node.forEach {
            // path returns a missing node rather than null, so the lookup cannot throw.
            shows.add(it.path("show").traverse(parser.codec).readValueAs(Show::class.java))
        }
        return ShowWatchlist.validateShows(shows)
    }
}
