/*
 * Pairs an episode and its show with when it first aired.
 */
package app.model

import java.time.ZonedDateTime

data class CalendarShow(
    val episode: Episode,
    val show: Show,
    val firstAired: ZonedDateTime,
)
