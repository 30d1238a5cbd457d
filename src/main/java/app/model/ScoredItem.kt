/*
 * Sealed with just a movie case and an episode case, so a when over it needs only two branches.
 */
package app.model

import java.io.Serializable

/** A search result with its relevance score. */
sealed class ScoredItem : Serializable {
    abstract val score: Float

    data class Movie(val movie: TitleDetails, override val score: Float) : ScoredItem()

    data class ShowEpisode(val show: Show, val episode: Episode, override val score: Float) : ScoredItem()
}
