/*
 * Decodes a JSON array whose entries hold a show under "show", reading each one as Show through
 * the parser's codec. The validated list, in array order, is wrapped in PopularShows.
 */
package app.trakt.adapters

import app.media.PopularShows
import app.model.Show
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class ShowItemListDeserializer: JsonDeserializer<PopularShows>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): PopularShows {
        return PopularShows.of(readShowItems(parser, context))
    }

    fun readShowItems(parser: JsonParser, context: DeserializationContext): List<Show> {
        val node = context.readTree(parser)
        val shows = mutableListOf<Show>()
        node.forEach {
            // path gives a missing node instead of null when "show" is absent.
            shows.add(it.path("show").traverse(parser.codec).readValueAs(Show::class.java))
        }
        return PopularShows.validateShows(shows)
    }
}
