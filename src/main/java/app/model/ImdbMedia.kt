/*
 * Holds ratings, director and release date for a title keyed by a string id. Equality and hashing
 * use only that id.
 */
package app.model

import java.io.Serializable
import java.time.LocalDate

data class ImdbMedia(
    val id: String,
    val imdbRating: Float?,
    val votes: Int?,
    val director: String?,
    val releaseDate: LocalDate?,
    val rottenTomatoesRating: Int?,
    val metacriticRating: Int?,
) : Serializable {

    companion object {
        private val EMPTY = ImdbMedia("", null, null, null, null, null, null)
        /**
         * Returns one shared instance with every optional field null, rather than building a new
         * one per call.
         */
        fun empty(): ImdbMedia {
            return EMPTY
        }
    }

    override fun equals(other: Any?): Boolean {
        return id == (other as? ImdbMedia)?.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
