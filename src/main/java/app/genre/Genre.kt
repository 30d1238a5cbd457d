/*
 * Defines a fixed set of genres, each with a slug, a string resource for its label and an optional
 * tmdbId, and resolves them back from slugs. Slug lookups use a map built once, on first use, from
 * the constants in declaration order. A second accessor lists every constant except NONE.
 */
package app.genre

import greenbits.moviepal.R

import androidx.annotation.StringRes
import genre.GenreItem

enum class Genre(
        override val slug: String,
        @StringRes override val labelRes: Int,
        override val tmdbId: Int?,
) : GenreItem {
    /**
     * NONE has no id and is left out of getAllExceptNone, yet fromSlug("none") still returns it.
     */
    NONE("none", R.string.none, null),

    ACTION("action", R.string.action, 28),
    ADVENTURE("adventure", R.string.adventure, 12),
    ANIMATION("animation", R.string.animation, 16),
    /**
     * A null tmdbId also makes netflixId null, since netflixId just returns tmdbId.
     */
    ANIME("anime", R.string.anime, null),
    CHINESE_ANIME("donghua", R.string.chinese_anime, null),
    COMEDY("comedy", R.string.comedy, 35),
    CRIME("crime", R.string.crime, 80),
    DOCUMENTARY("documentary", R.string.documentary, 99),
    DRAMA("drama", R.string.drama, 18),
    FAMILY("family", R.string.family, 10751),
    FANTASY("fantasy", R.string.fantasy, 14),
    GAME_SHOW("game-show", R.string.game_show, null),
    HISTORY("history", R.string.history, 36),
    HOLIDAY("holiday", R.string.holiday, null),
    HORROR("horror", R.string.horror, 27),
    MUSIC("music", R.string.music, 10402),
    MUSICAL("musical", R.string.musical, null),
    MYSTERY("mystery", R.string.mystery, 9648),
    ROMANCE("romance", R.string.romance, 10749),
    SCIENCE_FICTION("science-fiction", R.string.science_fiction, 878),
    SHORT("short", R.string.short_, null),
    SPORTING_EVENT("sporting-event", R.string.sporting_event, null),
    SPORTS("sports", R.string.sports, null),
    SUPERHERO("superhero", R.string.superhero, null),
    SUSPENSE("suspense", R.string.suspense, null),
    THRILLER("thriller", R.string.thriller, 53),
    TV_MOVIE("tv-movie", R.string.tv_movie, 10770),
    WAR("war", R.string.war, 10752),
    WESTERN("western", R.string.western, 37),
    ;

    /** The Netflix catalogue search filters by TMDB genre ids. */
    override val netflixId: Int? get() = tmdbId

    /**
     * Returning the slug means the string form of a constant passed to fromSlug gives back the
     * same constant.
     */
    override fun toString(): String = slug

    companion object {
        /**
         * With PUBLICATION mode, threads racing on first access may each build a map, but only one
         * result is kept and returned to all.
         */
        private val slugMapLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { buildSlugMap() }

        @JvmStatic
        fun fromSlug(slug: String): Genre? {
            // Matching is exact and case-sensitive, so "action" gives ACTION, while "Action" or an
            // unknown slug gives null.
            return getSlugMap()[slug]
        }

        @JvmStatic
        fun getAllExceptNone(): List<Genre> {
            // values() returns a new array on each call, so each call builds a new list.
            return values().filter { genre -> genre != NONE }
        }

        private fun getSlugMap(): Map<String, Genre> {
            return slugMapLazy.value
        }

        private fun buildSlugMap(): Map<String, Genre> {
            val elements = values()
            return LinkedHashMap<String, Genre>().apply {
                // A repeated slug would overwrite the earlier entry, but every slug in this enum
                // is distinct.
                elements.forEach { put(it.slug, it) }
            }
        }
    }
}
