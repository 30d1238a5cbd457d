/*
 * Holds the filters for one page of popular shows; unlike the movie params, genres and networks
 * are sets, so repeated entries collapse.
 */
package app.media

import app.genre.Genre2
import app.genre.GenresSearchMethod

data class PopularShowsParams(
    val page: Int,
    val networks: Set<String> = emptySet(),
    val genres: Set<Genre2> = emptySet(),
    val genresSearchMethod: GenresSearchMethod = GenresSearchMethod.ANY_OF,
    val fromYear: Int? = null,
    val toYear: Int? = null,
    val minimumRating: Int = 0,
    val maximumRating: Int = 100,
    val minimumRuntime: Int = 0,
    val maximumRuntime: Int = Int.MAX_VALUE,
)
