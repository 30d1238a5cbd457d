package app.media

/**
 * Typed wrapper so a person's shows are not confused with other show lists.
 */
@JvmInline
value class PersonShows(val shows: List<Show>)
