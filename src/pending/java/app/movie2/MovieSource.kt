/*
 * Serves the media for one title as a single page. Page 1 asks the API by the title's trakt id and
 * wraps the items, and any other page returns an empty page.
 */
package app.movie2

import app.auth.TraktApiService
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium
import app.model.TitleDetails
import app.media3.MediaFilter

class MovieSource(
    private val traktApiService: TraktApiService,
    private val movie: TitleDetails
) : MediaFilter {

    override val mediaType: MediaType
        get() = MediaType.MOVIE

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        // Movie lookups do not support paging, only retrieving first page
        return if (page == 1) {
            try {
                // Any exception from the call becomes a failed Result rather than being thrown.
                val movies = traktApiService.fetchItems(movie.traktId)
                Result.success(ItemsWithPaging(movies, page, 1, movies.size))
            } catch (e: Exception) {
                Result.failure(e)
            }
        } else {
            // Returns an empty result with total pages set to 1, so callers see that no further
            // pages exist.
            Result.success(ItemsWithPaging(emptyList(), page, 1, 1))
        }
    }
}
