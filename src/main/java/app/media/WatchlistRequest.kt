package app.media

/** Titles to add to the watchlist by IMDb id; SyncItemsSerializer writes it. */
data class WatchlistRequest(val entries: List<WatchlistEntry>)
