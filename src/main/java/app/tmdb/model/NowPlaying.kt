/*
 * Holds one page of TMDB ids with its paging totals.
 */
package app.tmdb.model

data class NowPlaying (
        val tmdbIds: List<Int>,
        val page: Int,
        val totalPages: Int,
        val totalResults: Int
)
