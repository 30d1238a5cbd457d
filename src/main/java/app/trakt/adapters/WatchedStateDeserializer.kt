/*
 * Decides a movie's watched state from a JSON tree. A non-empty array or object means SEEN and an
 * empty one means NOT_SEEN. The status passes through validateSeenStatus and is then wrapped in
 * SeenMovieStatus.
 */
package app.trakt.adapters

import app.media.SeenMovieStatus
import app.model.SeenStatus
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class WatchedStateDeserializer : JsonDeserializer<SeenMovieStatus>() {

    override fun deserialize(parser: JsonParser, context: DeserializationContext): SeenMovieStatus {
        return SeenMovieStatus.of(readWatchedState(parser, context))
    }

    fun readWatchedState(parser: JsonParser, context: DeserializationContext): SeenStatus {
        val nodes = context.readTree(parser)
        // Only emptiness is checked; the entries' contents are never read.
        return if (nodes.size() != 0) {
            SeenMovieStatus.validateSeenStatus(SeenStatus.SEEN)
        } else {
            SeenMovieStatus.validateSeenStatus(SeenStatus.NOT_SEEN)
        }
    }
}
