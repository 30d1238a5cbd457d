package app.media

/**
 * A list of TraktShowSearchResult items
 */
@JvmInline
value class ShowSearchResults(
    val results: List<TraktShowSearchResult>
)
