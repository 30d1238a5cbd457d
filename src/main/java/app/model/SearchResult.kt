/*
 * Same five kinds as RatedItem, but not Serializable, so these can't go into a Bundle or Intent as
 * they are.
 */
package app.model

/** One hit of a text search, with the relevance score Trakt gives it. */
sealed class SearchResult {
    abstract val score: Float

    data class Movie(val movie: TitleDetails, override val score: Float) : SearchResult()
    data class Show(val show: app.model.Show, override val score: Float) : SearchResult()
    data class Episode(val show: app.model.Show, val episode: app.model.Episode, override val score: Float) : SearchResult()
    data class Person(val person: app.model.Person, override val score: Float) : SearchResult()
    /**
     * This nested CustomList hides app.model.CustomList inside the class, hence the fully
     * qualified type of list.
     */
    data class CustomList(val list: app.model.CustomList, override val score: Float) : SearchResult()
}
