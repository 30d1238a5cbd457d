/*
 * Turns episode search hits into EpisodeSearchResults. For each element it reads a Show from
 * "show", an Episode from "episode" and the numeric "score", and combines them into a
 * ScoredItem.ShowEpisode.
 */
package app.trakt.adapters

import app.media.EpisodeSearchResults
import app.model.Episode
import app.model.Show
import app.model.ScoredItem
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class ShowEpisodeScoreListParser : JsonDeserializer<EpisodeSearchResults>() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): EpisodeSearchResults {
        val json = ctxt.readTree(p)
        val items = ArrayList<ScoredItem.ShowEpisode>(json.size())

        for (node in json) {
            // Both members are re-read through p.codec, so any Show and Episode deserializers
            // registered on that codec apply.
            val show = node
                .path("show")
                .traverse(p.codec)
                .readValueAs(Show::class.java)
            val episode = node
                .path("episode")
                .traverse(p.codec)
                .readValueAs(Episode::class.java)
            // Every element must carry "score", and its double value is narrowed to Float.
            val score = node["score"].asDouble().toFloat()
            items.add(ScoredItem.ShowEpisode(show, episode, score))
        }

        return EpisodeSearchResults(items)
    }

}
