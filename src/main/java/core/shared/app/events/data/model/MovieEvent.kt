package core.shared.app.events.data.model

/** An event that a user sets up to watch something with others, starting at startMillis. */
data class MovieEvent(val id: String, val title: String, val ownerId: String, val startMillis: Long)
