package app.model

/**
 * How much of a show or a season the user has watched, in whole percent of its aired episodes.
 */
object SeenStatusMapper {
    fun calculatePercentage(progress: ShowWatchedProgress): Int =
        percent(progress.numCompletedEpisodes, progress.numAiredEpisodes)

    fun calculatePercentage(season: EpisodeInfo): Int = percent(season.completed, season.aired)

    private fun percent(completed: Int, aired: Int) = if (aired == 0) 0 else completed * 100 / aired
}
