/*
 * Holds the filters for one page of popular movies; every default means no filter, and the
 * extension functions turn that into a null query part.
 */
package app.media

import app.genre.Genre2
import app.genre.GenresSearchMethod

data class PopularMoviesParams(
    val page: Int,
    val genres: List<Genre2> = emptyList(),
    val genresSearchMethod: GenresSearchMethod = GenresSearchMethod.ANY_OF,
    val fromYear: Int? = null,
    val toYear: Int? = null,
    val minimumRating: Int = 0,
    val maximumRating: Int = 100,
    val minimumRuntime: Int = 0,
    val maximumRuntime: Int = Int.MAX_VALUE,
)
