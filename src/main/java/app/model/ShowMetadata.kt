/*
 * Carries a show's ids; tmdbId stays private but still counts in the generated equals and
 * hashCode.
 */
package app.model

data class ShowMetadata(
    val traktId: Int,
    val imdbId: String?,
    private val tmdbId: Int?,
)
