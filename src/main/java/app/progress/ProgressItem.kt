package app.progress

import app.image.AltUrlBuilder
import app.model.Episode
import app.model.Show
import app.model.ShowWatchedProgress

/** A row of the progress page: a watched show, how far the user is in it, its posters and the next episode to watch. */
data class ProgressItem(
    val show: Show,
    val progress: ShowWatchedProgress?,
    val posters: List<AltUrlBuilder>?,
    val nextEpisode: Episode?
)
