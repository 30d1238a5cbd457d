/*
 * Supplies show pages from fetchLatestUpdates and wraps each response in a Result, so callers of
 * fetchPage get errors as values, not thrown exceptions.
 */
package app.showlist

import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium
import app.tmdb.model.TraktDataSource

class TmdbShowSource(
    private val tmdbApiService: TraktDataSource
) : MediaFilter {

    override val mediaType = MediaType.SHOW

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        return try {
            val result = tmdbApiService.fetchLatestUpdates(page)
            Result.success(result)
        } catch (e: Exception) {
            // Any Exception from the call becomes a failure.
            Result.failure(e)
        }
    }
}
