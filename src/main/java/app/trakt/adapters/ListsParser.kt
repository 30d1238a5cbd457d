/*
 * Collects the list object nested under each element of a JSON array into TrendingLists. Each one
 * is bound through the parser's codec as CustomList.
 */
package app.trakt.adapters

import app.media.TrendingLists
import app.model.CustomList
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class ListsParser : JsonDeserializer<TrendingLists>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): TrendingLists {
        val rootNode: JsonNode = context.readTree(parser)

        val list = ArrayList<CustomList>(rootNode.size())

        for (node in rootNode) {
            val customList: CustomList? = node
                .get("list")
                .traverse(parser.codec)
                .readValueAs<CustomList>(CustomList::class.java)

            // A null binding is skipped; PersonalListParser, for one, yields null for any list
            // whose type is not personal.
            if (customList != null) {
                list.add(customList)
            }
        }

        return TrendingLists(list)
    }
}
