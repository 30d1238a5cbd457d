/*
 * Adapts fetchRelatedShows to MediaFilter so a paging consumer can pull the shows related to one
 * show, page by page.
 */
package ui.overview

import app.auth.TraktApiService
import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium
import movies.id.MovieKey

/** The pages of shows that Trakt finds like the given show, for the overview's strip. */
class SimilarShowsFilter(private val traktApiService: TraktApiService, private val show: MovieKey) : MediaFilter {
    override val mediaType: MediaType
        get() = MediaType.SHOW

    /**
     * runCatching turns any exception from the call into a failed Result, and the page number is
     * passed on unchanged.
     */
    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> =
        runCatching { traktApiService.fetchRelatedShows(show, page) }
}
