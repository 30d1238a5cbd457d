package app.model

import java.io.Serializable

/** A user's show numbers on Trakt. */
data class ShowStats(val watched: Int, val rated: Int) : Serializable
