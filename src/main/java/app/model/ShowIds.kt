package app.model

import java.io.Serializable

/** The ids of a show. */
data class ShowIds(val trakt: Int, val slug: String, val imdb: Int?) : Serializable
