/*
 * Wraps a list of Show values, and of is a plain factory over the constructor.
 */
package app.media

import app.model.Show

@JvmInline
value class PersonShows(val shows: List<Show>) {
    companion object {
        fun of(shows: List<Show>) = PersonShows(shows)
        fun validateShows(shows: List<Show>) = shows
    }
}
