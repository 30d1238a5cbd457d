/*
 * Reads a paged list response and keeps only each result's id, the page number and the totals,
 * returning them as NowPlaying.
 */
package app.tmdb.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import app.tmdb.model.NowPlaying

class PagedIdsParser : JsonDeserializer<NowPlaying>() {

    override fun deserialize(parser: JsonParser, context: DeserializationContext): NowPlaying {
        val node: JsonNode = context.readTree(parser)
        val ids = ArrayList<Int>(node.get("results").size())

        for (resultNode in node.get("results")) {
            // Ids keep the order of the results array. A result without "id" makes get return null
            // and fails.
            ids.add(resultNode.get("id").asInt())
        }

        val page = node.get("page").asInt()
        val totalPages = node.get("total_pages").asInt()
        val totalResults = node.get("total_results").asInt()

        return NowPlaying(ids, page, totalPages, totalResults)
    }
}
