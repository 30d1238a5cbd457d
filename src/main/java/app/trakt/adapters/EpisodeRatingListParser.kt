/*
 * Reads an array of rating rows into EpisodeRatings, pairing each row's integer "rating" with the
 * episode's ids, in array order.
 */
package app.trakt.adapters

import app.media.EpisodeRatings
import app.model.EpisodeIds
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import data.mapper.optInt
import data.mapper.optString

class EpisodeRatingListParser : JsonDeserializer<EpisodeRatings>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): EpisodeRatings {
        val json = ctxt.readTree(p)
        val items = ArrayList<Pair<EpisodeIds, Int>>(json.size())

        for (node in json) {
            val rating = node["rating"].asInt()
            // The trakt id is read directly, while imdb and tmdb go through optString and optInt
            // and may be null. Every row needs "episode" and "ids" objects.
            val ids = EpisodeIds(
                node["episode"]["ids"]["trakt"].asInt(),
                node["episode"]["ids"]["imdb"].optString(),
                node["episode"]["ids"]["tmdb"].optInt(),
            )
            items.add(ids to rating)
        }

        return EpisodeRatings(items)
    }

}
