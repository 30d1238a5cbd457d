package app.media

import android.util.SparseArray

/**
 * Per-season lists are keyed by an int in a SparseArray; lookups of absent keys give null.
 */
@JvmInline
value class SeasonEpisodesTranslations(
    val translations: SparseArray<List<EpisodeTranslation>>,
)
