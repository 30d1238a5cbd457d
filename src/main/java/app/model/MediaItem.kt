package app.model

/** An item sent to Trakt by its Trakt id. */
data class MediaItem(val id: Int)
