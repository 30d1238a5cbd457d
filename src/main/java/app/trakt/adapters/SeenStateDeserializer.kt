/*
 * Decides an episode's seen state from a JSON tree. Any non-empty tree counts as SEEN and an empty
 * one as NOT_SEEN. The status passes through validateSeenStatus and is then wrapped in
 * SeenEpisodeStatus.
 */
package app.trakt.adapters

import app.media.SeenEpisodeStatus
import app.model.SeenStatus
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class SeenStateDeserializer :
    JsonDeserializer<SeenEpisodeStatus>() {
    override fun deserialize(
        parser: JsonParser,
        context: DeserializationContext
    ): SeenEpisodeStatus {
        return SeenEpisodeStatus.of(readSeenState(parser, context))
    }

    fun readSeenState(parser: JsonParser, context: DeserializationContext): SeenStatus {
        val nodes = context.readTree(parser)
        // size counts array elements or object fields, so both [] and {} give NOT_SEEN.
        return if (nodes.size() != 0) {
            SeenEpisodeStatus.validateSeenStatus(SeenStatus.SEEN)
        } else {
            SeenEpisodeStatus.validateSeenStatus(SeenStatus.NOT_SEEN)
        }
    }
}
