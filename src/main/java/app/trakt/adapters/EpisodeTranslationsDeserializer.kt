/*
 * Reads an array of per-episode entries, each with a "number" and a "translations" array, into an
 * Android SparseArray keyed by episode number. Each key holds the first translation or null.
 * deserialize wraps the validated array with SeasonEpisodesTranslations.of.
 */
package app.trakt.adapters

import android.util.SparseArray
import app.media.SeasonEpisodesTranslations
import app.model.Translation
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class EpisodeTranslationsDeserializer : JsonDeserializer<SeasonEpisodesTranslations>() {
    override fun deserialize(
        parser: JsonParser,
        context: DeserializationContext
    ): SeasonEpisodesTranslations {
        return SeasonEpisodesTranslations.of(readTranslationsByNumber(parser, context))
    }

    fun readTranslationsByNumber(parser: JsonParser, context: DeserializationContext): SparseArray<Translation?> {
        val translationsByEpisode = context.readTree(parser)
        // The initial capacity matches the entry count, so distinct episode numbers fit without
        // the array growing.
        val results = SparseArray<Translation?>(translationsByEpisode.size())
        translationsByEpisode.forEach { episodeTranslations ->
            val episodeNumber = episodeTranslations["number"].asInt()
            val translations = episodeTranslations["translations"]
            // An empty "translations" array stores null, so the episode key still exists. Only
            // index 0 is decoded, and any later translations are ignored.
            val translationContent = if (translations.size() == 0) {
                null
            } else {
                translations[0].traverse(parser.codec).readValueAs(Translation::class.java)
            }
            // Duplicate episode numbers overwrite each other: for two entries numbered 3, the
            // later one wins.
            results.put(episodeNumber, translationContent)
        }
        return SeasonEpisodesTranslations.validateTranslations(results)
    }
}
