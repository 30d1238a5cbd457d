/*
 * Writes one show's history as a shows array holding a single element whose seasons list comes
 * from seasonEpisodes. Each episode's watch time is looked up in the separate watchedAt map, first
 * by season and then by episode.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import app.media.TraktShowHistory

/** Writes a show with the episodes of each season, as sync/history takes them. */
class ShowSeasonsSerializer : JsonSerializer<TraktShowHistory>() {
    override fun serialize(value: TraktShowHistory, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeStartObject()
        gen.writeArrayFieldStart("shows")
        gen.writeStartObject()
        gen.writeTraktIds(value.showId.id)
        gen.writeArrayFieldStart("seasons")
        // Seasons follow the map's iteration order. For example, {1:[2,3]} with watchedAt
        // {1:{2:t}} gives episode 2 a watched_at and leaves episode 3 without one.
        for ((season, episodes) in value.seasonEpisodes) {
            gen.writeStartObject()
            gen.writeNumberField("number", season)
            // No episodes means the whole season.
            if (episodes.isNotEmpty()) {
                gen.writeArrayFieldStart("episodes")
                episodes.forEach {
                    gen.writeStartObject()
                    gen.writeNumberField("number", it)
                    // A season or episode missing from watchedAt omits watched_at; a value that is
                    // present is converted to an offset date-time before toString().
                    value.watchedAt[season]?.get(it)?.let { at -> gen.writeStringField("watched_at", at.toOffsetDateTime().toString()) }
                    gen.writeEndObject()
                }
                gen.writeEndArray()
            }
            gen.writeEndObject()
        }
        // These four closes end the seasons array, the show object, the shows array and the root,
        // in reverse order of opening; dropping or reordering any of them leaves the JSON
        // unbalanced.
        gen.writeEndArray()
        gen.writeEndObject()
        gen.writeEndArray()
        gen.writeEndObject()
    }
}
