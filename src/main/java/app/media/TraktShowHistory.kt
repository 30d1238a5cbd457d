package app.media

import movies.id.MovieKey

/**
 * Maps each season number to the set of watched episode numbers.
 */
data class TraktShowHistory(
    val showId: MovieKey,
    val seasonEpisodes: Map<Int, Set<Int>>
)
