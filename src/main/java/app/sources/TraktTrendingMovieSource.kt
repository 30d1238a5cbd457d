/*
 * Same shape as TraktCollectionMovieSource, but asks the service for trending media.
 */
package app.sources

import app.auth.TraktApiService
import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium

/**
 * Pages through Trakt's trending movies.
 */
class TraktTrendingMovieSource(
    private val traktApiService: TraktApiService
) : MediaFilter {

    override val mediaType = MediaType.MOVIE

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        return try {
            // Exceptions become Result.failure, so the caller sees one return path.
            Result.success(traktApiService.getTrendingMedia("movies", page))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
