/*
 * Groups a title's ids across services. Equality and hashing use only id, while toString shows
 * imdbId.
 */
package app.model

import java.io.Serializable

class MediaIds(
    val id: String,
    val slug: String?,
    val imdbId: String?,
    val tmdbId: String?,
    val tvdbId: String?,
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (other !is MediaIds) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * A null imdbId yields an empty string rather than "null".
     */
    override fun toString(): String {
        return imdbId ?: ""
    }

}
