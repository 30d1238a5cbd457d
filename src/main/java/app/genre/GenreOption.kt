/*
 * Describes genre options identified by slug and holds a registry of them, built once when the
 * companion object is initialized. Equality and hashing use only the slug, so options with the
 * same slug but a different label or id are equal and collapse into one entry in sets and maps.
 * The init block registers each listed option in both a slug map and an ordered list. It then adds
 * the none option to the map only, so fromSlug("none") finds it while getAllOptions omits it. Both
 * collections are wrapped as unmodifiable before being exposed.
 */
package app.genre

import greenbits.moviepal.R

import java.io.Serializable

/**
 * The defaults leave labelRes at 0 and tmdbId at null. No option registered below passes a tmdbId,
 * so it stays null for all of them.
 */
class GenreOption(
        override val slug: String,
        override val labelRes: Int = 0,
        override val tmdbId: Int? = null
) : Genre2, Serializable {

    override fun equals(other: Any?): Boolean {
        // The safe cast yields null for any other type, or for null, and null never equals a slug,
        // so those cases return false.
        return (other as? GenreOption)?.slug == slug
    }

    override fun hashCode(): Int {
        return slug.hashCode()
    }

    override fun toString(): String = slug

    companion object {
        /**
         * These two options are kept in named fields and registered first, so they head the list.
         */
        private val actionOption = GenreOption("action", R.string.action)
        private val adventureOption = GenreOption("adventure", R.string.adventure)
        private val slugMap: Map<String, GenreOption>
        private val allOptions: List<GenreOption>

        /**
         * The order of the calls below is the order that getAllOptions returns.
         */
        init {
            val builtSlugMap = mutableMapOf<String, GenreOption>()
            val options = mutableListOf<GenreOption>()

            // Predefined options
            builtSlugMap.registerAndAddToList(options, actionOption)
            builtSlugMap.registerAndAddToList(options, adventureOption)

            // Additional options
            builtSlugMap.registerAndAddToList(options, GenreOption("animation", R.string.animation))
            builtSlugMap.registerAndAddToList(options, GenreOption("anime", R.string.anime))
            builtSlugMap.registerAndAddToList(options, GenreOption("children", R.string.children_))
            builtSlugMap.registerAndAddToList(options, GenreOption("comedy", R.string.comedy))
            builtSlugMap.registerAndAddToList(options, GenreOption("crime", R.string.crime))
            builtSlugMap.registerAndAddToList(options, GenreOption("documentary", R.string.documentary))
            builtSlugMap.registerAndAddToList(options, GenreOption("donghua", R.string.chinese_anime))
            builtSlugMap.registerAndAddToList(options, GenreOption("drama", R.string.drama))
            builtSlugMap.registerAndAddToList(options, GenreOption("family", R.string.family))
            builtSlugMap.registerAndAddToList(options, GenreOption("fantasy", R.string.fantasy))
            builtSlugMap.registerAndAddToList(options, GenreOption("game-show", R.string.game_show))
            builtSlugMap.registerAndAddToList(options, GenreOption("history", R.string.history))
            builtSlugMap.registerAndAddToList(options, GenreOption("holiday", R.string.holiday))
            builtSlugMap.registerAndAddToList(options, GenreOption("home-and-garden", R.string.home_and_garden))
            builtSlugMap.registerAndAddToList(options, GenreOption("horror", R.string.horror))
            builtSlugMap.registerAndAddToList(options, GenreOption("music", R.string.music))
            builtSlugMap.registerAndAddToList(options, GenreOption("musical", R.string.musical))
            builtSlugMap.registerAndAddToList(options, GenreOption("mystery", R.string.mystery))
            builtSlugMap.registerAndAddToList(options, GenreOption("news", R.string.news))
            builtSlugMap.registerAndAddToList(options, GenreOption("reality", R.string.reality))
            builtSlugMap.registerAndAddToList(options, GenreOption("romance", R.string.romance))
            builtSlugMap.registerAndAddToList(options, GenreOption("science-fiction", R.string.science_fiction))
            builtSlugMap.registerAndAddToList(options, GenreOption("short", R.string.short_))
            builtSlugMap.registerAndAddToList(options, GenreOption("soap", R.string.soap))
            builtSlugMap.registerAndAddToList(options, GenreOption("special-interest", R.string.special_interest))
            builtSlugMap.registerAndAddToList(options, GenreOption("superhero", R.string.superhero))
            builtSlugMap.registerAndAddToList(options, GenreOption("suspense", R.string.suspense))
            builtSlugMap.registerAndAddToList(options, GenreOption("talk-show", R.string.talk_show))
            builtSlugMap.registerAndAddToList(options, GenreOption("thriller", R.string.thriller))
            builtSlugMap.registerAndAddToList(options, GenreOption("war", R.string.war))
            builtSlugMap.registerAndAddToList(options, GenreOption("western", R.string.western))

            // Special options: reachable by slug, but not listed
            val noneOption = GenreOption("none", R.string.none)
            // This option is written straight into the map, skipping the list, so it can be looked
            // up but is never offered.
            builtSlugMap[noneOption.slug] = noneOption

            // The unmodifiable wrappers are views over the builders. They cannot change later
            // because no other reference to builtSlugMap or options leaves this block.
            slugMap = java.util.Collections.unmodifiableMap(builtSlugMap)
            allOptions = java.util.Collections.unmodifiableList(options)
        }

        /**
         * A repeated slug would replace the map entry but add a second list entry, leaving the two
         * collections out of step. The slugs registered here are unique.
         */
        private fun MutableMap<String, GenreOption>.registerAndAddToList(
                options: MutableList<GenreOption>, genreOption: GenreOption
        ) {
            this[genreOption.slug] = genreOption
            options += genreOption
        }

        /**
         * Every call returns the same shared list, and trying to modify it throws
         * UnsupportedOperationException.
         */
        fun getAllOptions(): List<GenreOption> {
            return allOptions
        }

        /**
         * Returns null for unknown slugs and finds "none" even though it is not listed.
         */
        fun fromSlug(slug: String): GenreOption? {
            return slugMap[slug]
        }
    }
}
