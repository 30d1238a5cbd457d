package app.trakt.adapters

import app.model.Episode
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import data.mapper.optInt
import data.mapper.optString
import java.time.ZonedDateTime
import movies.id.TraktId

/**
 * Builds an Episode field by field from the tree; the required fields throw if missing, while opt*
 * fields tolerate absence.
 */
class EpisodeParser : JsonDeserializer<Episode>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Episode {
        val node = ctxt.readTree(p)
        // Indexing with [] returns null for a missing key, so a missing "ids" object fails here
        // with a NullPointerException.
        return Episode(
            id = TraktId(node["ids"]["trakt"].asInt()),
            tvdb_id = optInt(node["ids"]["tvdb"]),
            imdb_id = optString(node["ids"]["imdb"]),
            tmdb_id = optInt(node["ids"]["tmdb"]),
            season = node["season"].asInt(),
            episode = node["number"].asInt(),
            episode_abs = optInt(node["number_abs"]),
            title = node["title"].asText(),
            overview = optString(node["overview"]).orEmpty(),
            first_aired = optString(node["first_aired"])?.let { ZonedDateTime.parse(it) },
            runtime = optInt(node["runtime"]),
            rating = node["rating"].asDouble().toFloat(),
            votes = node["votes"].asInt(),
            comment_count = node["comment_count"].asInt(),
        )
    }
}
