package app.media

/**
 * A list of AnticipatedMovie items
 */
@JvmInline
value class AnticipatedMovies(
    val movies: List<AnticipatedMovie>
)
