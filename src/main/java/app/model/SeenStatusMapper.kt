/*
 * Turns watched-progress records into a seen status or a whole-number completion percentage.
 */
package app.model

/**
 * Gives SEEN only when the season exists and holds a completed episode with that number; a missing
 * season or episode is NOT_SEEN.
 */
fun ShowWatchedProgress.getWatchState(
    seasonNumber: Int,
    episodeNumber: Int,
): SeenStatus {
    val season = seasonsWatchedProgress.find { it.seasonNumber == seasonNumber }
        ?: return SeenStatus.NOT_SEEN
    val episode = season.episodesWatchedProgress.find { it.number == episodeNumber }
        ?: return SeenStatus.NOT_SEEN
    return if (episode.completed) {
        SeenStatus.SEEN
    } else {
        SeenStatus.NOT_SEEN
    }
}

fun SeasonWatchedProgress.getCompletionPercent(): Int {
    // The floor of 1 avoids dividing by zero, so 0 aired gives 0%; 3 of 7 gives 42.857, truncated
    // to 42.
    val total = numAiredEpisodes.coerceAtLeast(1)
    return ((numCompletedEpisodes.toFloat() / total) * 100).toInt()
}

fun ShowWatchedProgress.getShowCompletionPercent(): Int {
    val total = numAiredEpisodes.coerceAtLeast(1)
    return ((numCompletedEpisodes.toFloat() / total) * 100).toInt()
}
