/*
 * Watch progress for one season: aired and completed counts, plus per-episode entries.
 */
package app.model

import java.io.Serializable

data class SeasonWatchedProgress(
    val seasonNumber: Int,
    val numAiredEpisodes: Int,
    val numCompletedEpisodes: Int,
    val episodesWatchedProgress: List<EpisodeProgress>,
) : Serializable
