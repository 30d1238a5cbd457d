/*
 * Builds an Episode from one JSON object by reading fields straight from the tree and defaulting
 * the optional ones.
 */
package app.trakt.adapters

import app.model.Episode
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import data.mapper.optInt
import data.mapper.optString
import java.time.ZonedDateTime
import movies.id.EpisodeTraktId

class EpisodeParser : JsonDeserializer<Episode>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Episode {
        val node = ctxt.readTree(p)
        return Episode(
            traktId = EpisodeTraktId(node["ids"]["trakt"].asInt()),
            tvdbId = node["ids"]["tvdb"].optInt(),
            imageUrl = node["ids"]["imdb"].optString(),
            tmdbId = node["ids"]["tmdb"].optInt(),
            season = node["season"].asInt(),
            number = node["number"].asInt(),
            absoluteNumber = node["number_abs"].optInt() ?: 0,
            title = node["title"].asText(),
            overview = node["overview"].optString().orEmpty(),
            firstAired = node["first_aired"].optString()?.let { ZonedDateTime.parse(it) },
            runtime = node["runtime"].optInt() ?: 0,
            rating = node["rating"].asDouble().toFloat(),
            votes = node["votes"].asInt(),
            commentCount = node["comment_count"].asInt(),
        )
    }
}
