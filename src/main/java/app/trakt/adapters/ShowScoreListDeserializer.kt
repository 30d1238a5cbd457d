/*
 * Reads search results from a JSON array. Each entry yields a Show decoded from its "show" object
 * through the parser's codec, plus a float "score". The two are combined into ShowScore, and the
 * results are validated and wrapped in ShowSearchResults.
 */
package app.trakt.adapters

import app.media.ShowSearchResults
import app.model.Show
import app.model.ShowScore
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class ShowScoreListDeserializer : JsonDeserializer<ShowSearchResults>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): ShowSearchResults {
        return ShowSearchResults.of(readScores(parser, context))
    }

    fun readScores(parser: JsonParser, context: DeserializationContext): List<ShowScore> {
        val node = context.readTree(parser)
        val results = mutableListOf<ShowScore>()
        node.forEach {
            val show = it.path("show").traverse(parser.codec).readValueAs(Show::class.java)
            // The score is read as a double and narrowed to Float, so 12.5 stays 12.5. A missing
            // "score" key gives null and asDouble throws.
            val score = it["score"].asDouble().toFloat()
            results.add(ShowScore(show, score))
        }
        return ShowSearchResults.validateResults(results)
    }
}
