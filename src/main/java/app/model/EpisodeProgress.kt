package app.model

import java.io.Serializable

/** Whether the user has watched one episode of a season. */
data class EpisodeProgress(val number: Int, val completed: Boolean) : Serializable
