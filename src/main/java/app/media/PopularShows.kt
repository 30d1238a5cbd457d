/*
 * Wraps a list of Show values, and of builds one straight from the given list.
 */
package app.media

import app.model.Show

@JvmInline
value class PopularShows(val shows: List<Show>) {
    companion object {
        fun of(shows: List<Show>) = PopularShows(shows)
        fun validateShows(shows: List<Show>) = shows
    }
}
