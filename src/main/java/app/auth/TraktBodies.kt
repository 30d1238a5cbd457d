/*
 * Builds JSON request bodies by mapping each key to {"ids":{"trakt":id}} under a movies or shows
 * field.
 */
package app.auth

import app.model.Movie
import com.fasterxml.jackson.annotation.JsonProperty
import movies.id.MovieKey

/** Movies to add to the history, each with when it was watched. */
class MovieHistoryRequest(@get:JsonProperty("movies") val movies: List<Map<String, Any>>)

/** Shows to add, by Trakt id. */
class ShowListRequest(shows: List<MovieKey>) {
    @get:JsonProperty("shows")
    val shows: List<Map<String, Any>> = shows.map { mapOf("ids" to mapOf("trakt" to it.id)) }
}

/** Movies to add to the watchlist, by Trakt id. */
class WatchlistItemsRequest(items: List<MovieKey>) {
    @get:JsonProperty("movies")
    val movies: List<Map<String, Any>> = items.map { mapOf("ids" to mapOf("trakt" to it.id)) }
}

/** Movies to send, by Trakt id. */
class MoviesRequestBody(movies: List<Movie>) {
    @get:JsonProperty("movies")
    val movies: List<Map<String, Any>> = movies.map { mapOf("ids" to mapOf("trakt" to it.traktId.id)) }
}
