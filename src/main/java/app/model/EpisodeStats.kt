package app.model

import java.io.Serializable

/** A user's episode numbers on Trakt. */
data class EpisodeStats(val minutes: Int, val watched: Int) : Serializable
