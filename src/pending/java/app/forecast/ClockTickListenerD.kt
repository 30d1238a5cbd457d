/*
 * Collects a flow of ZonedDateTime ticks and calls onDayTick on the view model for each emitted
 * value; the time itself is not passed on.
 */
package app.forecast

import java.time.ZonedDateTime

import kotlinx.coroutines.flow.FlowCollector

private class ClockTickListenerD(
    private val c: MediaSyncViewModel,
) : FlowCollector<ZonedDateTime> {
    override suspend fun emit(value: ZonedDateTime) {
        onTick(value)
    }

    private suspend fun onTick(time: ZonedDateTime) {
        c.onDayTick()
    }
}
