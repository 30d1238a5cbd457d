package app.media

/**
 * A list of TraktRatingShow items
 */
@JvmInline
value class ShowRatings(
    val ratings: List<TraktRatingShow>
)
