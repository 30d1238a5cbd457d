/*
 * Identifies comment sources. Seasons and episodes carry the show's key plus their numbers, while
 * a custom list is named by its owner's user string and a list id.
 */
package comments

import movies.id.MovieKey

/** What a page of comments is about: a movie, a show, one of its seasons or episodes, or a list. */
sealed class CommentTarget {
    data class Movie(val movie: MovieKey) : CommentTarget()
    data class Show(val show: MovieKey) : CommentTarget()
    data class Season(val show: MovieKey, val season: Int) : CommentTarget()
    data class Episode(val show: MovieKey, val season: Int, val episode: Int) : CommentTarget()
    data class CustomList(val user: String, val listId: String) : CommentTarget()
}
