package app.media

/**
 * A list of TraktRatingMovie items
 */
@JvmInline
value class UserMovieRatings(
    val ratings: List<TraktRatingMovie>
)
