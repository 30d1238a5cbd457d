/*
 * Inline wrapper that gives a list of show search results its own type, with a companion factory.
 */
package app.media

/**
 * A list of TraktShowSearchResult items
 */
@JvmInline
value class ShowSearchResults(
    val results: List<TraktShowSearchResult>
) {
    companion object {
        /**
         * Builds the wrapper in the same way as the constructor.
         */
        fun of(results: List<TraktShowSearchResult>) = ShowSearchResults(results)
        fun validateResults(results: List<TraktShowSearchResult>) = results
    }
}
