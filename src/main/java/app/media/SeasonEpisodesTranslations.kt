package app.media

import android.util.SparseArray
import app.model.Translation

/**
 * Per-season lists are keyed by an int in a SparseArray; lookups of absent keys give null.
 */
@JvmInline
value class SeasonEpisodesTranslations(
    val translations: SparseArray<List<EpisodeTranslation>>,
) {
    companion object {
        /** Each episode's translation, if it has one, becomes a list of at most one. */
        fun of(translations: SparseArray<Translation?>): SeasonEpisodesTranslations {
            val lists = SparseArray<List<EpisodeTranslation>>(translations.size())
            for (i in 0 until translations.size()) lists.put(translations.keyAt(i), listOfNotNull(translations.valueAt(i)))
            return SeasonEpisodesTranslations(lists)
        }

        fun validateTranslations(translations: SparseArray<Translation?>) = translations
    }
}
