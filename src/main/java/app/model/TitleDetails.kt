/*
 * Serializable details of one title, identified by tmdbId alone for equality, hashing and set
 * lookups, and printed as just its title.
 */
package app.model

import app.genre.Genre2
import java.io.Serializable
import java.time.LocalDate
import movies.id.ItemRef

data class TitleDetails(
    val tmdbId: Int,
    val title: String,
    val overview: String,
    val posterPath: String?,
    val year: Int?,
    val releaseDate: LocalDate?,
    val rating: Float,
    val genres: List<Genre2>,
    override val traktId: ItemRef,
    val slug: String,
    val tagline: String?,
    val runtime: Int?,
    val originalTitle: String?,
    val language: String,
    val episodeCount: Int,
    val seasonCount: Int,
    val availableTranslations:List<String>,
    val homepage: String?,
    val imdbId: String? = null,
    val votes: Int = 0,
):Medium, Serializable{
    companion object{
        /**
         * Shared placeholder with zero ids and counts and a LocalDate.MIN release date; imdbId and
         * votes keep their defaults of null and 0.
         */
        private val EMPTY : TitleDetails = TitleDetails(
            tmdbId = 0,
            title = "",
            overview = "",
            posterPath = null,
            year = null,
            releaseDate = LocalDate.MIN,
            rating = 0.0f,
            genres = emptyList(),
            traktId = ItemRef(0),
            homepage = null,
            language = "",
            seasonCount = 0,
            episodeCount = 0,
            slug = "",
            originalTitle = null,
            runtime = null,
            tagline = null,
            availableTranslations = emptyList()
        )
        /**
         * Every call returns the same instance, which compares equal to any TitleDetails whose
         * tmdbId is 0.
         */
        fun empty(): TitleDetails {
            return EMPTY
        }
    }
    // Two titles are the same when their ids match, whatever the other fields hold
    override fun equals(_p: Any?): Boolean {
        // This replaces the data-class equals, so a copy() with a new title but the same tmdbId
        // still compares equal.
        val p = _p as? TitleDetails
        if (p != null) {
            return p.tmdbId == tmdbId
        }
        return false
    }
    override fun hashCode(): Int {
        return tmdbId
    }
    override fun toString(): String {
        return title
    }
}
