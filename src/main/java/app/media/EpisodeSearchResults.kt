package app.media

/**
 * A list of TraktEpisodeSearchResult items
 */
@JvmInline
value class EpisodeSearchResults(
    val results: List<TraktEpisodeSearchResult>
)
