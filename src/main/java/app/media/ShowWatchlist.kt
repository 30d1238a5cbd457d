/*
 * Inline wrapper that gives a list of watchlist shows its own type.
 */
package app.media

/**
 * A list of WatchlistTraktShow items
 */
@JvmInline
value class ShowWatchlist(
    val shows: List<WatchlistTraktShow>
) {
    companion object {
        /**
         * Builds the wrapper in the same way as the constructor.
         */
        fun of(shows: List<WatchlistTraktShow>) = ShowWatchlist(shows)
        fun validateShows(shows: List<WatchlistTraktShow>) = shows
    }
}
