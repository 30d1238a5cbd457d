/*
 * Builds ShowWatchedProgress from a progress object. For each "seasons" entry it gathers
 * per-episode completion flags into an EpisodeInfo. It then reads the optional "next_episode" and
 * "last_episode" objects and the top-level "aired" and "completed" counts. All reading happens in
 * deserialize on a single tree, in array order.
 */
package app.trakt.adapters

import app.model.EpisodeInfo
import app.model.EpisodeProgress
import app.model.NextEpisode
import app.model.ShowWatchedProgress
import movies.id.EpisodeTraktId
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class ShowProgressDeserializer : JsonDeserializer<ShowWatchedProgress>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): ShowWatchedProgress {
        val node = context.readTree(parser)
        val seasons = mutableListOf<EpisodeInfo>()
        // "seasons" and each season's "episodes" must be present; a missing key gives null and
        // forEach throws.
        node["seasons"].forEach { season ->
            val episodes = mutableListOf<EpisodeProgress>()
            season["episodes"].forEach { episode ->
                val number = episode["number"].asInt()
                val watched = episode["completed"].asBoolean()
                episodes.add(EpisodeProgress(number, watched))
            }
            // The arguments are season number, aired count, completed count and the episode list.
            // For example, season 2 with 10 aired and 4 completed gives EpisodeInfo(2, 10, 4,
            // episodes).
            seasons.add(EpisodeInfo(
                season["number"].asInt(),
                season["aired"].asInt(),
                season["completed"].asInt(),
                episodes
            ))
        }
        // A JSON null is read as a NullNode rather than a Kotlin null, so takeUnless turns it into
        // null. A missing key is already null.
        val nextEpisodeNode = node["next_episode"]?.takeUnless { it.isNull }
        val nextEpisode = nextEpisodeNode?.let {
            NextEpisode(
                EpisodeTraktId(it["ids"]["trakt"].asInt()),
                it["season"].asInt(),
                it["number"].asInt()
            )
        }
        val lastEpisodeNode = node["last_episode"]?.takeUnless { it.isNull }
        val lastEpisode = lastEpisodeNode?.let {
            // The last episode reuses NextEpisode with the same layout: trakt id, then season,
            // then number.
            NextEpisode(
                EpisodeTraktId(it["ids"]["trakt"].asInt()),
                it["season"].asInt(),
                it["number"].asInt()
            )
        }
        return ShowWatchedProgress(
            numAiredEpisodes = node["aired"].asInt(),
            numCompletedEpisodes = node["completed"].asInt(),
            seasonsWatchedProgress = seasons,
            nextEpisode = nextEpisode,
            lastEpisode = lastEpisode
        )
    }
}
