/*
 * Sealed, so a when over its five cases is checked for completeness.
 */
package app.model

import java.io.Serializable

/** A text search result of any kind, with its relevance score. */
sealed class RatedItem : Serializable {
    /**
     * Abstract and overridden by every case, so results of mixed kinds can be ranked by score
     * alone.
     */
    abstract val score: Float

    data class Movie(val movie: TitleDetails, override val score: Float) : RatedItem()

    data class Show(val show: app.model.Show, override val score: Float) : RatedItem()

    /**
     * An episode hit holds its show as well as the episode.
     */
    data class Episode(val show: app.model.Show, val episode: app.model.Episode, override val score: Float) : RatedItem()

    data class Person(val person: app.model.Person, override val score: Float) : RatedItem()

    data class ListItem(val customList: CustomList, override val score: Float) : RatedItem()
}
