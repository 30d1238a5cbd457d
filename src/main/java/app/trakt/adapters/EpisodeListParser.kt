/*
 * Turns a JSON array of wrapper objects into an EpisodeWatchlist by reading each element's
 * "episode" member as an Episode, keeping array order.
 */
package app.trakt.adapters

import app.media.EpisodeWatchlist
import app.model.Episode
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class EpisodeListParser : JsonDeserializer<EpisodeWatchlist>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): EpisodeWatchlist {
        val json = ctxt.readTree(p)
        // The capacity matches the element count, and an empty array gives an empty watchlist.
        val result = ArrayList<Episode>(json.size())

        for (node in json) {
            // Re-reading the member through p.codec lets any deserializer registered for Episode
            // on that codec handle it.
            val episode = node
                .path("episode")
                .traverse(p.codec)
                .readValueAs(Episode::class.java)
            result.add(episode)
        }

        return EpisodeWatchlist(result)
    }

}
