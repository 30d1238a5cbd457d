/*
 * Identifies an item as one of five kinds, each pairing a TraktId with its locating fields and a
 * fixed MediaType.
 */
package app.trakt2

import java.io.Serializable
import movies.id.MovieKey
import movies.id.TraktId

/**
 * Sealed, so a when over subclasses can be exhaustive.
 */
sealed class MediaIdentifier : Serializable {
    enum class MediaType {
        MOVIE, SHOW, SEASON, EPISODE, CUSTOM_LIST
    }

    abstract val traktId: TraktId
    /**
     * Subclasses return a constant through a getter, so type stays out of data-class equals,
     * hashCode and copy.
     */
    abstract val type: MediaType

    data class Movie(
        override val traktId: TraktId,
    ) : MediaIdentifier() {
        override val type: MediaType
            get() = MediaType.MOVIE
    }
    data class Show(
        override val traktId: TraktId,
    ) : MediaIdentifier() {
        override val type: MediaType
            get() = MediaType.SHOW
    }
    data class Season(
        override val traktId: TraktId,
        val showId: MovieKey,
        val seasonNumber: Int,
    ) : MediaIdentifier() {
        override val type: MediaType
            get() = MediaType.SEASON
    }
    /**
     * Episode extends Season's fields with episodeNumber; both use the show's MovieKey, not a
     * TraktId, for the parent.
     */
    data class Episode(
        override val traktId: TraktId,
        val showId: MovieKey,
        val seasonNumber: Int,
        val episodeNumber: Int,
    ) : MediaIdentifier() {
        override val type: MediaType
            get() = MediaType.EPISODE
    }
    data class CustomList(
        override val traktId: TraktId,
        val userSlug: String,
        val listSlug: String,
        val privacy: app.model.CustomList.Privacy?,
    ) : MediaIdentifier() {
        override val type: MediaType
            get() = MediaType.CUSTOM_LIST
    }
}
