/*
 * Keeps the discover-shows form's fields in a SharedPreferences and reads each one back with a
 * default when its key is absent. Writes go through a chained Editor that holds the changes until
 * commit(). The getters read storage on every access, so each read returns what was last
 * committed. Genres are stored as slugs and the search method as its key string; on reading, both
 * are mapped back, and values that no longer match are dropped or replaced by ANY_OF.
 */
package greenbits.moviepal.feature.search.discover.shows.form

import android.content.SharedPreferences
import app.genre.GenreOption
import app.genre.GenresSearchMethod

/**
 * The discover-shows form as it was last left, kept in its own preferences file.
 */
class DiscoverShowsPreferences(private val prefs: SharedPreferences) {
    /**
     * Only the presence of the key makes a year set, so the 0 default is never returned; a missing
     * year reads as null, meaning no bound.
     */
    val fromYear: Int? get() = if (prefs.contains(FROM_YEAR)) prefs.getInt(FROM_YEAR, 0) else null
    val toYear: Int? get() = if (prefs.contains(TO_YEAR)) prefs.getInt(TO_YEAR, 0) else null
    val minimumRating: Int get() = prefs.getInt(MINIMUM_RATING, 0)
    /**
     * When the fields were never saved, the upper bounds default to 100 for rating and
     * Int.MAX_VALUE for runtime, so an untouched form limits nothing.
     */
    val maximumRating: Int get() = prefs.getInt(MAXIMUM_RATING, 100)
    val minimumRuntime: Int get() = prefs.getInt(MINIMUM_RUNTIME, 0)
    val maximumRuntime: Int get() = prefs.getInt(MAXIMUM_RUNTIME, Int.MAX_VALUE)
    val genresSearchMethod: GenresSearchMethod
        get() = GenresSearchMethod.fromKey(prefs.getString(GENRES_SEARCH_METHOD, null)) ?: GenresSearchMethod.ANY_OF
    val selectedGenres: Set<GenreOption>
        get() = prefs.getStringSet(SELECTED_GENRES, emptySet())!!.mapNotNull { GenreOption.fromSlug(it) }.toSet()
    val isFormVisible: Boolean get() = prefs.getBoolean(FORM_VISIBLE, true)

    /**
     * Each call starts a separate Editor, and nothing from it is stored until its commit().
     */
    fun edit() = Editor(prefs.edit())

    class Editor(private val editor: SharedPreferences.Editor) {
        // A null year removes the key, so fromYear or toYear reads null again rather than a stored
        // number.
        private fun putYear(key: String, year: Int?) = apply {
            if (year == null) editor.remove(key) else editor.putInt(key, year)
        }

        fun setFromYear(year: Int?) = putYear(FROM_YEAR, year)
        fun setToYear(year: Int?) = putYear(TO_YEAR, year)
        fun setMinimumRating(rating: Int) = apply { editor.putInt(MINIMUM_RATING, rating) }
        fun setMaximumRating(rating: Int) = apply { editor.putInt(MAXIMUM_RATING, rating) }
        fun setMinimumRuntime(runtime: Int) = apply { editor.putInt(MINIMUM_RUNTIME, runtime) }
        fun setMaximumRuntime(runtime: Int) = apply { editor.putInt(MAXIMUM_RUNTIME, runtime) }
        fun setGenresSearchMethod(method: GenresSearchMethod) = apply { editor.putString(GENRES_SEARCH_METHOD, method.key) }
        fun setSelectedGenres(genres: Set<GenreOption>) = apply { editor.putStringSet(SELECTED_GENRES, genres.map { it.slug }.toSet()) }
        fun setFormVisible(visible: Boolean) = apply { editor.putBoolean(FORM_VISIBLE, visible) }
        // Writes the collected changes synchronously and returns whether they were saved.
        fun commit() = editor.commit()
    }

    /**
     * These strings are the stored keys, so renaming one leaves its earlier saved value unread.
     */
    private companion object {
        const val FROM_YEAR = "from_year"
        const val TO_YEAR = "to_year"
        const val MINIMUM_RATING = "minimum_rating"
        const val MAXIMUM_RATING = "maximum_rating"
        const val MINIMUM_RUNTIME = "minimum_runtime"
        const val MAXIMUM_RUNTIME = "maximum_runtime"
        const val GENRES_SEARCH_METHOD = "genres_search_method"
        const val SELECTED_GENRES = "selected_genres"
        const val FORM_VISIBLE = "form_visible"
    }
}
