/*
 * Summarizes a show's aired and completed episode counts, per-season progress, and optional next
 * and last episodes.
 */
package app.model

import java.io.Serializable

data class ShowWatchedProgress(
    val numAiredEpisodes: Int,
    val numCompletedEpisodes: Int,
    val seasonsWatchedProgress: List<SeasonWatchedProgress>,
    val nextEpisode: NextEpisode?,
    val lastEpisode: NextEpisode?
) : Serializable
