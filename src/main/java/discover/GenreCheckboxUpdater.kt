/*
 * A BiConsumer that forwards each genre and its checkbox to
 * DiscoverMoviesFormActivity.updateGenreCheckBox, so the update can be passed around as a function
 * value.
 */
package discover

import android.widget.CheckBox
import genre.GenreItem
import greenbits.moviepal.feature.search.discover.movies.form.view.DiscoverMoviesFormActivity
import java.util.function.BiConsumer

/**
 * Brings one genre's box in line with the Netflix filter.
 */
class GenreCheckboxUpdater : BiConsumer<GenreItem, CheckBox> {
    override fun accept(genre: GenreItem, checkBox: CheckBox) = DiscoverMoviesFormActivity.updateGenreCheckBox(genre, checkBox)
}
