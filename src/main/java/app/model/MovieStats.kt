package app.model

import java.io.Serializable

/** A user's movie numbers on Trakt. */
data class MovieStats(val minutes: Int, val watched: Int, val rated: Int) : Serializable
