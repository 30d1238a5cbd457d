/*
 * Gathers the show object of each element of a JSON array into AnticipatedShows in array order,
 * binding each through the parser's codec as Show. Other keys of an element are ignored, and an
 * element without a show key throws.
 */
package app.trakt.adapters

import app.media.AnticipatedShows
import app.model.Show
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class ShowListParser : JsonDeserializer<AnticipatedShows>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): AnticipatedShows {
        val rootNode: JsonNode = context.readTree(parser)

        val list = ArrayList<Show>(rootNode.size())

        for (node in rootNode) {
            val show = node
                .get("show")
                .traverse(parser.codec)
                .readValueAs<Show>(Show::class.java)

            list.add(show)
        }

        return AnticipatedShows(list)
    }
}
