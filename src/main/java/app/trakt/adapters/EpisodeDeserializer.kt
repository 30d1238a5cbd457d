/*
 * Maps one JSON object to Season. It reads the Trakt and TMDB ids from the nested "ids" object and
 * converts scalar fields with Jackson's as* methods, which fall back to 0 or 0.0 for non-numeric
 * values. "ids" and "ids"."trakt" must be present, or the lookups throw.
 */
package app.trakt.adapters

import app.model.Season
import movies.id.TraktId
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import data.mapper.optInt
import data.mapper.optString
import java.time.ZonedDateTime

class EpisodeDeserializer : JsonDeserializer<Season>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): Season {
        val root = context.readTree(parser)
        return Season(
            traktId = TraktId(root["ids"]["trakt"].asInt()),
            number = root["number"].asInt(),
            tmdbId = root["ids"]["tmdb"].optInt(),
            title = root["title"].asText(),
            overview = root["overview"].optString(),
            firstAiredDate = root["first_aired"].optString()?.let {
                // An ISO timestamp with offset, such as 2020-01-05T01:00:00Z, becomes the date
                // 2020-01-05 in its own zone. A null from optString skips parsing.
                ZonedDateTime.parse(it).toLocalDate()
            },
            rating = root["rating"].asDouble().toFloat(),
            episodeCount = root["episode_count"].asInt(),
            airedEpisodes = root["aired_episodes"].asInt(),
            network = root["network"].asText()
        )
    }
}
