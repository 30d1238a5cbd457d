/*
 * Adapts the data source's related-items call into a MediaFilter page of movies, turning any
 * exception into a failed Result.
 */
package app.sources

import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium
import app.tmdb.model.TraktDataSource

class TmdbMovieSource(
    private val tmdbApiService: TraktDataSource
) : MediaFilter {
    override val mediaType = MediaType.MOVIE
    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        return try {
            // The page number is passed through unchanged, so the data source decides which pages
            // are valid.
            val result = tmdbApiService.fetchRelatedItems(page)
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
