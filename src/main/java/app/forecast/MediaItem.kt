/*
 * Bundles a Medium with its seen status, watchlist status and rating, plus optional posters, IMDb
 * data and a translation result.
 */
package app.forecast

import app.image.AltUrlBuilder
import app.model.ImdbMedia
import app.model.Medium
import app.model.SeenStatus
import app.model.Translation
import app.model.WatchlistStatus

data class MediaItem(
    val medium: Medium,
    val seenStatus: SeenStatus,
    val watchlistStatus: WatchlistStatus,
    val rating: Int,
    val posters: List<AltUrlBuilder>?,
    val imdbMedia: ImdbMedia?,
    val translation: Result<Translation?>?
) {
    /**
     * Returns the same instance held in medium; no copy is made.
     */
    val mediumCopy: Medium
        get() = medium
}
