/*
 * Wraps an untyped movie list, decoded by the registered MovieListDeserializer.
 */
package movies

@JvmInline
value class NetflixMovies(
    val movies : List<*>
)
