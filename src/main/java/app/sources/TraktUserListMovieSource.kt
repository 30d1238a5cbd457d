/*
 * Reads every entry of the user's lists with the access token, keeps distinct movies, caps them,
 * and serves them all as page 1.
 */
package app.sources

import app.auth.TraktApiService
import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium
import oauth.OAuthToken

/**
 * The movies on the user's own Trakt lists, as a single page of at most 20.
 */
class TraktUserListMovieSource(
    private val traktApiService: TraktApiService,
    private val accessToken: OAuthToken
) : MediaFilter {

    override val mediaType: MediaType = MediaType.MOVIE

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        // Only a single page is loaded, limited to 20 items
        if (page != 1) {
            // Page 2 or later gives no items, reported as page 1 of 1 with zero results.
            return Result.success(ItemsWithPaging(emptyList(), 1, 1, 0))
        }

        return try {
            // Entries without a movie drop out, and duplicates go before the cap, so a movie on
            // two lists counts once. For example, 25 entries with 3 shows and 2 repeats leave 20.
            val items = traktApiService.getUserListsEntries(accessToken)
                .mapNotNull { it.movie }
                .distinct()
                .take(20)
            // Totals come from the fetched size, e.g. 20 items gives totalResults 20 on one page.
            Result.success(
                ItemsWithPaging(items, page = 1, totalPages = 1, totalResults = items.size)
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
