/*
 * Loads shows for the network "Netflix" by building PopularShowsParams with that one-element
 * network set and the requested page, then passing them to fetchPagedMedia.
 */
package app.showlist

import app.auth.TraktApiService
import app.media.PopularShowsParams
import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium

class TraktNetflixShowSource(
    private val traktApiService: TraktApiService
) : MediaFilter {

    override val mediaType = MediaType.SHOW

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        return try {
            @Suppress("UNCHECKED_CAST")
            val result = traktApiService.fetchPagedMedia(PopularShowsParams(page = page, networks = setOf("Netflix"))) as ItemsWithPaging<Medium>
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
