/*
 * A key function, not a Comparator: for each genre it returns the string from
 * DiscoverMoviesFormActivity.genreLabelFor, evaluated against the given activity.
 */
package discover

import genre.GenreItem
import greenbits.moviepal.feature.search.discover.movies.form.view.DiscoverMoviesFormActivity
import java.util.function.Function

/**
 * The key the discover-movies form sorts its genres by: the label as the screen shows it.
 */
class GenreComparator(private val activity: DiscoverMoviesFormActivity) : Function<GenreItem, String> {
    override fun apply(genre: GenreItem): String = DiscoverMoviesFormActivity.genreLabelFor(activity, genre)
}
