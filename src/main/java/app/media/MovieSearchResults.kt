/*
 * Gives a list of MovieSearchResult values its own inline type, keeping the list's order.
 */
package app.media

@JvmInline
value class MovieSearchResults(val results: List<MovieSearchResult>)
