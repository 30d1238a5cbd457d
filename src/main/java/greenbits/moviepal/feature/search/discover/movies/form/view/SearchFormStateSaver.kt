/*
 * A fluent writer for the discover form. begin() opens a SharedPreferences editor, and each bind
 * call copies one presenter field into it. apply() writes the edits only if the content view was
 * visible when it was bound. Calls must start with begin(), because every bind uses the editor it
 * creates.
 */
package greenbits.moviepal.feature.search.discover.movies.form.view

import android.content.SharedPreferences
import android.view.View
import presenter.DiscoverMoviesPresenter

/**
 * Writes the discover-movies form's choices under the keys the form restores them from. Nothing
 * is written while the form is still loading.
 */
class SearchFormStateSaver(private val preferences: SharedPreferences) {
    /**
     * Any bind before begin() throws UninitializedPropertyAccessException.
     */
    private lateinit var editor: SharedPreferences.Editor
    /**
     * It starts as true, so if bindContentView is never called the edits are still applied.
     */
    private var formShown = true

    fun begin() = apply { editor = preferences.edit() }

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE block the write.
     */
    fun bindContentView(contentView: View) = apply { formShown = contentView.visibility == View.VISIBLE }

    fun bindSearchMethod(presenter: DiscoverMoviesPresenter) = apply {
        editor.putString("genres_search_method", presenter.searchOptionsBuilder.genresSearchMethod.key)
    }

    /**
     * A missing year is stored as -1; a from-year of null becomes -1.
     */
    fun bindFromYear(presenter: DiscoverMoviesPresenter) = apply { editor.putInt("from_year", presenter.fromYear ?: -1) }

    fun bindToYear(presenter: DiscoverMoviesPresenter) = apply { editor.putInt("to_year", presenter.toYear ?: -1) }

    fun bindMinRating(presenter: DiscoverMoviesPresenter) = apply { editor.putInt("minimum_rating", presenter.minRating) }

    fun bindMaxRating(presenter: DiscoverMoviesPresenter) = apply { editor.putInt("maximum_rating", presenter.maxRating) }

    fun bindMinRuntime(presenter: DiscoverMoviesPresenter) = apply { editor.putInt("minimum_runtime", presenter.minRuntime) }

    fun bindMaxRuntime(presenter: DiscoverMoviesPresenter) = apply { editor.putInt("maximum_runtime", presenter.maxRuntime) }

    fun bindNetflix(presenter: DiscoverMoviesPresenter) = apply {
        editor.putBoolean("is_available_on_netflix", presenter.searchOptionsBuilder.availableOnNetflix)
    }

    fun bindExcludeHidden(presenter: DiscoverMoviesPresenter) = apply {
        editor.putBoolean("exclude_hidden_movies", presenter.searchOptionsBuilder.excludeHiddenMovies)
    }

    fun bindGenres(presenter: DiscoverMoviesPresenter) = apply {
        // Stored as a set of slugs, so order is lost and duplicates collapse.
        editor.putStringSet("selected_genres_slugs", presenter.genres.map { it.slug }.toSet())
        // The expanded state is stored next to the genres it belongs to.
        editor.putBoolean("are_genres_expanded", presenter.isGenresExpanded)
    }

    /**
     * When the form is hidden, the pending edits are simply dropped; otherwise they are written
     * asynchronously.
     */
    fun apply() {
        if (formShown) editor.apply()
    }
}
