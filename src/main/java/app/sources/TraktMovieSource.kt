/*
 * Serves popular movies from the Trakt API service as paged MediaFilter results. Each page number
 * becomes request parameters, and thrown exceptions become a failed Result.
 */
package app.sources

import app.auth.TraktApiService
import app.media3.MediaFilter
import app.media.PopularMoviesParams
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium

class TraktMovieSource(
    private val traktApiService: TraktApiService,
) : MediaFilter {
    override val mediaType: MediaType = MediaType.MOVIE

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        val params = PopularMoviesParams(page = page)
        return try {
            // Only the ItemsWithPaging type is checked at runtime, not its element type, so a
            // mismatch would surface only when the items are read.
            @Suppress("UNCHECKED_CAST")
            val result = traktApiService.fetchPopularMovies(params) as ItemsWithPaging<Medium>
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
