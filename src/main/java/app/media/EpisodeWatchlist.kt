package app.media

/**
 * A list of WatchlistTraktEpisode items
 */
@JvmInline
value class EpisodeWatchlist(
    val episodes: List<WatchlistTraktEpisode>
)
