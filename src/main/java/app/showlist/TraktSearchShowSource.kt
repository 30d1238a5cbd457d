/*
 * Loads show pages through fetchPagedMedia with PopularShowsParams that set only the page, so no
 * network filter applies, and wraps the outcome in a Result.
 */
package app.showlist

import app.auth.TraktApiService
import app.media3.MediaFilter
import app.media.PopularShowsParams
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium

class TraktSearchShowSource(
    private val traktApiService: TraktApiService
) : MediaFilter {

    override val mediaType: MediaType = MediaType.SHOW

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        return try {
            @Suppress("UNCHECKED_CAST")
            Result.success(traktApiService.fetchPagedMedia(PopularShowsParams(page = page)) as ItemsWithPaging<Medium>)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
