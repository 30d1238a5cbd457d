/*
 * Lists collected shows through getCollectedMedia, one requested page per fetchPage call, with any
 * thrown Exception returned as a failed Result.
 */
package app.showlist

import app.auth.TraktApiService
import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium

class TraktCollectionShowSource(
    private val traktApiService: TraktApiService
) : MediaFilter {

    /**
     * Reports SHOW, consistent with the "shows" type requested in fetchPage.
     */
    override val mediaType = MediaType.SHOW

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        return try {
            val result = traktApiService.getCollectedMedia("shows", page)
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
