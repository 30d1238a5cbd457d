/*
 * Turns a discover form's genre selection into one localized string, and returns a fixed text when
 * every available genre is chosen.
 */
package ui

import android.content.res.Resources
import app.genre.Genre2
import app.genre.GenresSearchMethod
import greenbits.moviepal.R

/**
 * The one line that sums up a discover form's genre choice: every genre, or the chosen ones with
 * how they combine.
 */
class SearchSummaryFormatter {
    fun format(
        selectedGenres: Collection<Genre2>,
        allGenres: Collection<Genre2>,
        method: GenresSearchMethod,
        resources: Resources
    ): String {
        // Extra selected genres don't matter here, and when allGenres is empty this is always
        // true, even for an empty selection.
        if (selectedGenres.containsAll(allGenres)) {
            return resources.getString(R.string.summary_all_genres)
        }
        // Sorting happens after localization, so the order follows the translated labels; for
        // example, Drama and Action give "Action, Drama".
        val labels = selectedGenres.map { resources.getString(it.labelRes) }.sorted().joinToString(", ")
        return resources.getString(
            when (method) {
                GenresSearchMethod.ANY_OF -> R.string.summary_genres_any_of
                GenresSearchMethod.ALL_OF -> R.string.summary_genres_all_of
            },
            labels
        )
    }
}
