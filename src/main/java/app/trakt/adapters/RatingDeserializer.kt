/*
 * Turns a JSON array of rating entries into ShowRatings. Each show's ids, read from "show"."ids",
 * are paired with its integer "rating". readRatings passes the pairs to validateRatings, and
 * deserialize then wraps them.
 */
package app.trakt.adapters

import app.media.ShowRatings
import app.model.ShowIds
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import data.mapper.optInt

class RatingDeserializer : JsonDeserializer<ShowRatings>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): ShowRatings {
        return ShowRatings.of(readRatings(parser, context))
    }

    fun readRatings(parser: JsonParser, context: DeserializationContext): List<Pair<ShowIds, Int>> {
        val node = context.readTree(parser)
        val results = mutableListOf<Pair<ShowIds, Int>>()
        node.forEach {
            val rating = it["rating"].asInt()
            val showIds = ShowIds(
                it["show"]["ids"]["trakt"].asInt(),
                it["show"]["ids"]["slug"].asText(),
                it["show"]["ids"]["imdb"].optInt()
            )
            // Pairs keep array order, and duplicate shows stay as separate entries. A missing
            // "rating" key makes asInt throw, while a non-numeric value gives 0.
            results.add(showIds to rating)
        }
        return ShowRatings.validateRatings(results)
    }
}
