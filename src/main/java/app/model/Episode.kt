/*
 * Holds one episode's ids, season and number, text, rating and air date, and satisfies Medium
 * through traktId. The key and ids properties both derive from that Trakt id, and equals and
 * hashCode compare only it, so episodes sharing a traktId count as equal whatever their other
 * fields hold.
 */
package app.model

import java.io.Serializable
import java.time.ZonedDateTime
import movies.id.MovieKey
import movies.id.TraktId

data class Episode(
    override val traktId: TraktId,
    val tmdbId: Int?,
    val imageUrl: String?,
    val tvdbId: Int?,
    val season: Int,
    val number: Int,
    val commentCount: Int?,
    val title: String,
    val overview: String,
    val rating: Float,
    val absoluteNumber: Int,
    val runtime: Int,

    val firstAired: ZonedDateTime?,

    val votes: Int?,
    ) : Serializable, Medium {
    /** What the episode's pictures are kept under. */
    val key: TraktId get() = traktId

    /** The episode's Trakt id as the user's ratings are keyed. */
    val ids: MovieKey get() = MovieKey(traktId.id)


    companion object {
        private val EMPTY = Episode(
            TraktId(0),
            null,
            null,
            null,
            0,
            9,
            null,
            "",
            "",
            0f,
            0,
            0,
            firstAired = null,
            null
        )
    }

    /**
     * A null or non-Episode argument becomes null through the safe cast and so never equals this
     * traktId.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? Episode)?.traktId == traktId
    }

    override fun hashCode(): Int {
        return traktId.hashCode()
    }

    /**
     * Numbers are not zero-padded: season 2, number 5, title Pilot gives "s2e5: Pilot".
     */
    override fun toString(): String {
        return "s${season}e${number}: $title"
    }

}
