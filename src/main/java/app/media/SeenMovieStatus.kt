/*
 * Wraps a SeenStatus in a movie-specific type, so the compiler keeps it apart from
 * SeenEpisodeStatus.
 */
package app.media

import app.model.SeenStatus

@JvmInline
value class SeenMovieStatus(val seenStatus: SeenStatus) {
    companion object {
        fun of(seenStatus: SeenStatus) = SeenMovieStatus(seenStatus)

        fun validateSeenStatus(seenStatus: SeenStatus) = seenStatus
    }
}
