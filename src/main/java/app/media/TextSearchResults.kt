package app.media

/**
 * A list of TraktSearchResult items
 */
@JvmInline
value class TextSearchResults(
    val results: List<TraktSearchResult>
)
