package app.model

import java.io.Serializable

/** The ids of an episode. */
data class EpisodeIds(val trakt: Int, val imdb: String?, val tmdb: Int?) : Serializable
