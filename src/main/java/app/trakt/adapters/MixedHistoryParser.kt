/*
 * Converts a mixed array of movie and show entries into one CustomListItems list, picking the
 * target type for each element from its "type" field.
 */
package app.trakt.adapters

import app.media.CustomListItems
import app.model.Show
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class MixedHistoryParser : JsonDeserializer<CustomListItems>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): CustomListItems {
        val json = ctxt.readTree(p)
        // The element type is Any, so callers must check each item to tell a TitleDetails from a
        // Show.
        val items = ArrayList<Any>(json.size())

        for (node in json) {
            val mediaType = node["type"].asText()
            // Only "movie" and "show" are handled. Any other type value, such as "episode", is
            // skipped, so order is kept but the count can shrink.
            if (mediaType == "movie")
                items.add(node.path("movie").traverse(p.codec).readValueAs(TitleDetails::class.java))
            else if (mediaType == "show")
                items.add(node.path("show").traverse(p.codec).readValueAs(Show::class.java))
        }

        return CustomListItems(items)
    }

}
