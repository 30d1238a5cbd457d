package app.media

/**
 * A list of TraktRatingEpisode items
 */
@JvmInline
value class EpisodeRatings(
    val ratings: List<TraktRatingEpisode>
)
