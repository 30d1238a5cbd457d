/*
 * FilterDialog shows labelRes as the text of each genre's checkbox.
 */
package app.genre

/**
 * A genre as Trakt names it by slug, with its label and, where TMDB has one, its TMDB id.
 */
interface Genre2 {
    val slug: String
    val labelRes: Int
    val tmdbId: Int?
}
