package app.media

/**
 * A list of WatchlistTraktShow items
 */
@JvmInline
value class ShowWatchlist(
    val shows: List<WatchlistTraktShow>
)
