package app.media

/**
 * A list of AnticipatedShow items
 */
@JvmInline
value class AnticipatedShows(
    val shows: List<AnticipatedShow>
)
