/*
 * Declares a source that a media strip asks for pages, one page number per call.
 */
package greenbits.moviepal.ui.mediastrips.model

import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium

/**
 * A paged source of one type of media for a strip.
 */
interface MediaProvider<T : Medium> {
    val mediaType: MediaType

    suspend fun fetchPage(page: Int): Result<ItemsWithPaging<T>>
}
