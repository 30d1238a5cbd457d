/*
 * Wraps a SeenStatus in an episode-specific type, so the compiler keeps it apart from
 * SeenMovieStatus.
 */
package app.media

import app.model.SeenStatus

@JvmInline
value class SeenEpisodeStatus(val seenStatus: SeenStatus) {
    companion object {
        fun of(seenStatus: SeenStatus) = SeenEpisodeStatus(seenStatus)

        fun validateSeenStatus(seenStatus: SeenStatus) = seenStatus
    }
}
