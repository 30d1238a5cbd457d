/*
 * Collects the trakt ids of the movies in a history array as ItemRef values and wraps the set in
 * MovieHistoryIds.
 */
package app.trakt.adapters

import app.media.MovieHistoryIds
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import movies.id.ItemRef

class MovieIdSetParser : JsonDeserializer<MovieHistoryIds>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MovieHistoryIds {
        val json = ctxt.readTree(p)
        // Because this is a hash set, repeated rows for one movie give a single entry, as far as
        // ItemRef equality treats them as equal. Array order is not kept.
        val ids = HashSet<ItemRef>(json.size())

        for (node in json)
            ids += ItemRef(node["movie"]["ids"]["trakt"].asInt())

        return MovieHistoryIds(ids)
    }

}
