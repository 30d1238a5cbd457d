/*
 * Inline wrapper that gives a list of show ratings its own type.
 */
package app.media

/**
 * A list of TraktRatingShow items
 */
@JvmInline
value class ShowRatings(
    val ratings: List<TraktRatingShow>
) {
    companion object {
        /**
         * Builds the wrapper in the same way as the constructor.
         */
        fun of(ratings: List<TraktRatingShow>) = ShowRatings(ratings)

        fun validateRatings(ratings: List<TraktRatingShow>) = ratings
    }
}
