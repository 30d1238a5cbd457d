/*
 * Builds TraktUserStats from a stats object by reading three sections. The movies section supplies
 * minutes, watched and ratings, the shows section supplies watched and ratings, and the episodes
 * section supplies minutes and watched. Any other section in the object is ignored.
 */
package app.trakt.adapters

import app.model.EpisodeStats
import app.model.MovieStats
import app.model.ShowStats
import app.model.TraktUserStats
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class StatsParser : JsonDeserializer<TraktUserStats>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): TraktUserStats {
        val rootNode: JsonNode = context.readTree(parser)

        // Every section and key is required, since a missing one makes the chained get throw;
        // non-numeric values become 0.
        val moviesStats = MovieStats(
            minutes = rootNode.get("movies").get("minutes").asInt(),
            watched = rootNode.get("movies").get("watched").asInt(),
            rated = rootNode.get("movies").get("ratings").asInt(),
        )

        val showStats = ShowStats(
            watched = rootNode.get("shows").get("watched").asInt(),
            rated = rootNode.get("shows").get("ratings").asInt(),
        )

        val episodeStats = EpisodeStats(
            minutes = rootNode.get("episodes").get("minutes").asInt(),
            watched = rootNode.get("episodes").get("watched").asInt(),
        )

        return TraktUserStats(
            movieStats = moviesStats,
            showStats = showStats,
            episodeStats = episodeStats,
        )
    }
}
