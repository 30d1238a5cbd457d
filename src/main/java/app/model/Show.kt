/*
 * Holds one show's catalogue data: ids from several services, counts, genres and a parsed status.
 * Equality, hashing and identity go by the Trakt id alone, so two Show objects with different
 * titles or counts but the same id are treated as one. empty() returns a single shared placeholder
 * instance, and Status maps lower-case status strings to enum values carrying display labels.
 */
package app.model

import androidx.annotation.StringRes
import app.genre.Genre2
import greenbits.moviepal.R
import java.io.Serializable
import java.time.LocalDate
import movies.id.MovieKey

data class Show(
    override val traktId: MovieKey,
    val slug: String,
    val imdbId: String?,
    val tmdbId: Int?,
    val year: Int?,
    val title: String,
    val seasonCount: Int?,
    val overview: String,
    val firstAired: LocalDate?,
    val runtime: Int?,
    val language: String,
    val network: String,
    val country: String?,
    val status: Status?,
    val rating: Float,
    val episodeRuntime: Int,
    val episodeCount: Int,
    val genres: List<Genre2>,
    val airedEpisodes: Int,
    val availableTranslations: List<String>,
    val tvdbId: Int? = null,
    val votes: Int = 0,
) : Medium, Serializable {

    /**
     * A non-Show gives null from the safe cast, which never equals the non-null id, so the result
     * is false; every other field is ignored.
     */
    override fun equals(other: Any?) = (other as? Show)?.traktId == traktId

    override fun hashCode() = traktId.hashCode()

    /**
     * String templates and logs print only the title, not the ids.
     */
    override fun toString() = title

    /** The show's ids on Trakt, as the API calls take them. */
    val ids: MovieKey get() = traktId

    companion object {
        /**
         * Returns the same instance on each call; since equality uses traktId, any Show with that
         * id equals it.
         */
        fun empty() = EMPTY
        private val EMPTY = Show(
            traktId = MovieKey(0),
            slug = "",
            imdbId = null,
            tmdbId = null,
            year = 0,
            title = "",
            seasonCount = null,
            overview = "",
            firstAired = null,
            runtime = null,
            language = "",
            network = "",
            country = null,
            status = null,
            rating = 0f,
            episodeRuntime = 0,
            episodeCount = 0,
            genres = emptyList(),
            airedEpisodes = 0,
            availableTranslations = emptyList()
        )
    }

    enum class Status(
        @StringRes
        val labelResId: Int
    ) {
        CANCELED(R.string.show_status_canceled),
        ENDED(R.string.show_status_ended),
        IN_PRODUCTION(R.string.show_status_in_production),
        RETURNING_SERIES(R.string.show_status_returning_series),
        CONTINUING(R.string.show_status_continuing),
        PLANNED(R.string.show_status_planned),
        PILOT(R.string.show_status_pilot),
        UPCOMING(R.string.show_status_upcoming);

        companion object {
            /**
             * Matching is exact, so another casing or spelling such as "Ended" returns null rather
             * than a status.
             */
            fun fromString(str: String): Status? = when (str) {
                "returning series" -> RETURNING_SERIES
                "planned" -> PLANNED
                "canceled" -> CANCELED
                "ended" -> ENDED
                "pilot" -> PILOT
                "continuing" -> CONTINUING
                "in production" -> IN_PRODUCTION
                "upcoming" -> UPCOMING
                else -> null
            }
        }
    }
}
