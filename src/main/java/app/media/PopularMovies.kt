/*
 * Wraps a list of Movie values, and of builds one straight from the given list.
 */
package app.media

@JvmInline
value class PopularMovies(val movies: List<Movie>) {
    companion object {
        fun of(movies: List<Movie>) = PopularMovies(movies)
        fun validateMovies(movies: List<Movie>) = movies
    }
}
