/*
 * Reads an array of wrapper objects into CustomLists, deserializing each element's "list" member
 * as a CustomList.
 */
package app.trakt.adapters

import app.media.CustomLists
import app.model.CustomList
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class ListListParser : JsonDeserializer<CustomLists>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): CustomLists {
        val json = ctxt.readTree(p)
        val lists = ArrayList<CustomList>(json.size())

        for (node in json) {
            val list = node
                .path("list")
                .traverse(p.codec)
                .readValueAs(CustomList::class.java)
            // Elements whose list reads as null are dropped, so the result can be shorter than the
            // array.
            if (list != null)
                lists.add(list)
        }

        return CustomLists(lists)
    }

}
