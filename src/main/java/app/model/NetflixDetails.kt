/*
 * Serializable value holding a title's Netflix id, IMDb id, rating and country codes, compared and
 * hashed over all four fields.
 */
package app.model

import java.io.Serializable
import movies.id.NetflixMovieId as NetflixId

class NetflixDetails(
    val id: NetflixId,
    val imdbId: String,
    val netflixRating: Float,
    val countryCodes:HashSet<String>
):Serializable{
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NetflixDetails) return false

        if (id != other.id) return false
        if (imdbId != other.imdbId) return false
        // compareTo rather than == makes NaN equal NaN and separates 0.0f from -0.0f, which
        // matches how Float.hashCode treats them below.
        if (netflixRating.compareTo(other.netflixRating) != 0) return false
        // Set equality, so the order of the country codes does not matter.
        if (countryCodes != other.countryCodes) return false

        return true
    }

    override fun hashCode(): Int {
        // The usual 31-multiplier fold over the same four fields that equals compares.
        var result = id.hashCode()
        result = 31 * result + imdbId.hashCode()
        result = 31 * result + netflixRating.hashCode()
        result = 31 * result + countryCodes.hashCode()
        return result
    }

    override fun toString(): String {
        return "NetflixDetails(id=$id, imdbId=$imdbId, netflixRating=$netflixRating, countryCodes=$countryCodes)"
    }
}
