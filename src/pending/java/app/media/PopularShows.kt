package app.media

/**
 * Wrapper keeps popular shows distinct from other show lists in signatures.
 */
@JvmInline
value class PopularShows(val shows: List<Show>)
