/*
 * Returns a medium with its title in the view model's language when a translation can be fetched,
 * and otherwise the medium it was given. Movies and TV shows are both looked up through the Trakt
 * API by traktId: movies with fetchByCategory and shows with fetchVideos.
 */
package app.forecast

import app.model.Medium
import model.Movie
import model.TvShow
import kotlinx.coroutines.CoroutineScope

private class LocalizedUpdateCoroutine(
    private val medium: Medium,
    private val c: MediaSyncViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope): Medium {
        val translations = when (medium) {
            is Movie -> medium.availableTranslations
            is TvShow -> medium.availableTranslations
        }
        // English, or a language missing from availableTranslations, returns before any network
        // call. For example, language "de" with translations ["fr"] returns the input as is.
        if (c.language() == "en" || c.language() !in translations) return medium
        // Without a translated title the medium is returned unchanged.
        val translatedTitle = runCatching {
            // runCatching turns any exception from the fetch into null, so a failed request also
            // falls back to the original medium.
            when (medium) {
                is Movie -> c.traktApi().fetchByCategory(medium.traktId, c.language())
                is TvShow -> c.traktApi().fetchVideos(medium.traktId, c.language())
            }
        }.getOrNull()?.title ?: return medium
        // Only the title is replaced in the copy; the branch repeats because each type has its own
        // copy.
        return when (medium) {
            is Movie -> medium.copy(title = translatedTitle)
            is TvShow -> medium.copy(title = translatedTitle)
        }
    }
}
