/*
 * Date bounds for events, computed in the device's default time zone when called.
 */
package core.shared.app.events

import java.time.LocalDate
import java.time.ZoneId

object EventDates {
    /** The earliest moment an event can be set on: the start of today. */
    @JvmStatic
    fun minEventDateMillis(): Long = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
