/*
 * Wraps a list of Movie values, and of builds one straight from the list.
 */
package app.media

@JvmInline
value class PersonMovies(val movies: List<Movie>) {
    companion object {
        fun of(movies: List<Movie>) = PersonMovies(movies)
        fun validateMovies(movies: List<Movie>) = movies
    }
}
