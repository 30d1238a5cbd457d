/*
 * Bundles a user's movie, show and episode statistics into one value.
 */
package app.model

data class TraktUserStats(
    val movieStats: MovieStats,
    val showStats: ShowStats,
    val episodeStats: EpisodeStats,
)
