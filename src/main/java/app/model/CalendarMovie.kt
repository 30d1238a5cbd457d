/*
 * Pairs a movie's details with the time it was released.
 */
package app.model

import java.time.ZonedDateTime

data class CalendarMovie(
    val movie: TitleDetails,
    val released: ZonedDateTime,
)
