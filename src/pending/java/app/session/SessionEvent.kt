/*
 * Immutable value pairing an event type with session data and application info.
 */
package app.session

data class SessionEvent(
    val eventType: EventType,
    val sessionData: SessionData,
    val applicationInfo: AppInfoHelper
)
