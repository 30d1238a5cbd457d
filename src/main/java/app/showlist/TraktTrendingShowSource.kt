/*
 * Returns trending shows for the requested page via getTrendingMedia, with any Exception from the
 * call wrapped as a failed Result instead of propagating.
 */
package app.showlist

import app.auth.TraktApiService
import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium

class TraktTrendingShowSource(
    private val traktApiService: TraktApiService
) : MediaFilter {

    override val mediaType: MediaType = MediaType.SHOW

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        return try {
            Result.success(traktApiService.getTrendingMedia("shows", page))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
