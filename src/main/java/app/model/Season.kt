/*
 * Implements Medium through traktId, so seasons mix with other titles. tmdbId, overview and
 * firstAiredDate may be null; rating may not.
 */
package app.model

import java.io.Serializable
import java.time.LocalDate
import movies.id.TraktId

/** A season of a show, as Trakt gives it. */
data class Season(
    override val traktId: TraktId,
    val number: Int,
    val tmdbId: Int?,
    val title: String,
    val overview: String?,
    val firstAiredDate: LocalDate?,
    val rating: Float,
    val episodeCount: Int,
    val airedEpisodes: Int,
    val network: String,
) : Medium, Serializable {
    /**
     * Same value as number, under a second name.
     */
    val seasonNumber: Int get() = number
}
