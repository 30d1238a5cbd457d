package app.model

import java.io.Serializable

/** The user's progress through one season: aired and completed episodes. */
data class EpisodeInfo(
    val seasonNumber: Int,
    val aired: Int,
    val completed: Int,
    val episodes: List<EpisodeProgress>,
) : Serializable
