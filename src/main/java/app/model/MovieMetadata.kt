/*
 * Serializable record of one movie's ids across services, whose identity rests on traktId alone.
 */
package app.model

import java.io.Serializable

class MovieMetadata(
    val traktId: Int,
    val traktSlug: String,
    val imdbId: String,
    val tmdbId: Int,
): Serializable {
    /**
     * Other fields may differ: two instances with traktId 7 and different slugs still compare
     * equal, and hashCode returns that same 7.
     */
    override fun equals(_p: Any?): Boolean {
        val p = _p as? MovieMetadata
        if (p != null) {
            return p.traktId == traktId
        }
        return false
    }
    override fun hashCode(): Int {
        return traktId
    }

    override fun toString(): String {
        return "MovieMetadata(traktId=${traktId}, traktSlug=${traktSlug}, imdbId=${imdbId}, tmdbId=${tmdbId})"
    }
}
