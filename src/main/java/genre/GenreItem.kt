/*
 * Genres for the discover form: Genre2 plus a nullable netflixId.
 */
package genre

import app.genre.Genre2

/**
 * A genre the discover-movies form offers; netflixId is null for a genre the Netflix catalogue
 * search can't filter by.
 */
interface GenreItem : Genre2 {
    val netflixId: Int?
}
