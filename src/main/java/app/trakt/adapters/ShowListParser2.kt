/*
 * Reads an array of wrapper objects into a ShowList by deserializing each element's "show" member
 * as a Show, in array order.
 */
package app.trakt.adapters

import app.media.ShowList
import app.model.Show
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class ShowListParser2 : JsonDeserializer<ShowList>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ShowList {
        val json = ctxt.readTree(p)
        // The list is sized to the element count, and an empty array gives an empty ShowList.
        val shows = ArrayList<Show>(json.size())

        for (node in json) {
            val show = node
                .path("show")
                .traverse(p.codec)
                .readValueAs(Show::class.java)
            shows.add(show)
        }

        return ShowList(shows)
    }

}
