/*
 * Inline wrapper that gives a list of calendar shows its own type.
 */
package app.media

import app.model.CalendarShow

@JvmInline
value class CalendarShows(
    val shows: List<CalendarShow>
)
