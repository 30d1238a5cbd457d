/*
 * Fetches one page of collected movies from the Trakt service and wraps any exception in a failed
 * Result.
 */
package app.sources

import app.auth.TraktApiService
import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium

/**
 * Pages through the movies most collected on Trakt this week.
 */
class TraktCollectionMovieSource(
    private val traktApiService: TraktApiService
) : MediaFilter {

    override val mediaType = MediaType.MOVIE

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        return try {
            // "movies" picks the media kind; the page number passes through unchanged.
            Result.success(traktApiService.getCollectedMedia("movies", page))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
