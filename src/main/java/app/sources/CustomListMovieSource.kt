/*
 * Serves one fixed movie list from the sync repository as a MediaFilter. Every item goes into a
 * single page, and any thrown exception comes back as a failed Result.
 */
package app.sources

import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium
import app.trakt.TraktSyncRepository

class CustomListMovieSource(
    private val customListsRepository: TraktSyncRepository
) : MediaFilter {
    override val mediaType = MediaType.MOVIE
    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        // The whole list is returned as the first page; later pages are empty
        if (page != 1) return Result.success(
            ItemsWithPaging(
                items = emptyList(),
                page = 1,
                totalPages = 1,
                totalResults = 0
            )
        )
        return try {
            // getOrThrow turns a failed repository Result into an exception, and the catch below
            // hands it back as Result.failure; the owner and list identifiers are fixed.
            val movies = customListsRepository.fetchListItems("cinema-buddy", "valentine-s-day").getOrThrow()
            val result = ItemsWithPaging(
                items = movies,
                page = 1,
                totalPages = 1,
                totalResults = movies.size
            )
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
