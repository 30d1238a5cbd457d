/*
 * Inline wrapper that gives a list of calendar movies its own type.
 */
package app.media

import app.model.CalendarMovie

@JvmInline
value class CalendarMovies(
    val movies: List<CalendarMovie>
)
