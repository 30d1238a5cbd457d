/*
 * Adapts the region store's provider lookup to MediaFilter and turns any exception into a failed
 * Result.
 */
package app.sources

import app.media3.MediaFilter
import app.model.ItemsWithPaging
import app.model.MediaType
import app.model.Medium
import app.model.SearchOptions
import app.tmdb.model.TraktDataSource
import app.trakt.WatchRegionStore

/**
 * Pages through TMDB's discover results for the movies on the watch providers the region store
 * asks for, in the user's watch country, with no other filter.
 */
class TmdbDiscoverMovieSource(
    private val tmdbApiService: TraktDataSource,
    private val watchRegionStore: WatchRegionStore
) : MediaFilter {

    override val mediaType = MediaType.MOVIE

    override suspend fun fetchPage(page: Int): Result<ItemsWithPaging<Medium>> {
        // Failures come back as Result.failure instead of being thrown to the caller.
        return try {
            // A fresh default SearchOptions each call; the page number passes straight through.
            Result.success(watchRegionStore.getProviders(page, SearchOptions.Builder().build()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
