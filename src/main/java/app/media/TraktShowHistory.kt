package app.media

import java.time.ZonedDateTime
import movies.id.MovieKey

/**
 * Maps each season number to the set of watched episode numbers, and to when each of them was watched.
 */
data class TraktShowHistory(
    val showId: MovieKey,
    val seasonEpisodes: Map<Int, Set<Int>>,
    val watchedAt: Map<Int, Map<Int, ZonedDateTime>> = emptyMap()
)
