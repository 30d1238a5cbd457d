/*
 * Holds an immutable set of movie search filters, built through the mutable nested Builder and
 * compared by value. Callers set Builder fields and genres, then call build, which copies the
 * genre set into a fresh HashSet so later genre edits on the Builder leave built options
 * unchanged. The other sets pass through as the same objects. equals and hashCode cover all twelve
 * fields, so two options are equal only when every filter matches.
 */
package app.model

import app.genre.Genre2
import java.io.Serializable
import app.genre.GenresSearchMethod

class SearchOptions(
    val excludeItemsSeenBy: Set<String>,
    val networks: Set<String>,
    val fromYear: Int?,
    val toYear: Int?,
    val excludeHiddenMovies: Boolean,
    val selectedGenres: Set<Genre2>,
    val genresSearchMethod: GenresSearchMethod,
    val minimumRating: Int,
    val maximumRating: Int,
    val minimumRuntime: Int,
    val maximumRuntime: Int,
    val isAvailableOnNetflix:Boolean
) : Serializable {
    companion object

    fun isGenresEmpty():Boolean{
        return selectedGenres.isEmpty()
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SearchOptions) return false

        if (excludeItemsSeenBy != other.excludeItemsSeenBy) return false
        if (networks != other.networks) return false
        // Year bounds are nullable: two nulls compare equal, and a null never equals a set year.
        if (fromYear != other.fromYear) return false
        if (toYear != other.toYear) return false
        if (excludeHiddenMovies != other.excludeHiddenMovies) return false
        if (selectedGenres != other.selectedGenres) return false
        if (genresSearchMethod != other.genresSearchMethod) return false
        if (minimumRating != other.minimumRating) return false
        if (maximumRating != other.maximumRating) return false
        if (minimumRuntime != other.minimumRuntime) return false
        if (maximumRuntime != other.maximumRuntime) return false
        if (isAvailableOnNetflix != other.isAvailableOnNetflix) return false

        return true
    }

    override fun hashCode(): Int {
        var result = excludeItemsSeenBy.hashCode()
        result = 31 * result + networks.hashCode()
        // A null year adds 0, so fromYear null and fromYear 0 hash alike yet stay unequal through
        // equals.
        result = 31 * result + (fromYear?.hashCode() ?: 0)
        result = 31 * result + (toYear?.hashCode() ?: 0)
        result = 31 * result + excludeHiddenMovies.hashCode()
        result = 31 * result + selectedGenres.hashCode()
        result = 31 * result + genresSearchMethod.hashCode()
        // Int fields are added as their own value, and the running product wraps on overflow
        // without error.
        result = 31 * result + minimumRating
        result = 31 * result + maximumRating
        result = 31 * result + minimumRuntime
        result = 31 * result + maximumRuntime
        result = 31 * result + isAvailableOnNetflix.hashCode()
        return result
    }

    override fun toString(): String {
        return "SearchOptions(excludeItemsSeenBy=$excludeItemsSeenBy, networks=$networks, fromYear=$fromYear, toYear=$toYear, excludeHiddenMovies=$excludeHiddenMovies, selectedGenres=$selectedGenres, genresSearchMethod=$genresSearchMethod, minimumRating=$minimumRating, maximumRating=$maximumRating, minimumRuntime=$minimumRuntime, maximumRuntime=$maximumRuntime, isAvailableOnNetflix=$isAvailableOnNetflix)"
    }

    class Builder() : Serializable {
        /**
         * build hands on this same HashSet, so adding to it after build also changes the built
         * options.
         */
        var excludeItemsSeenBy: HashSet<String> = HashSet()
        var networks: Set<String> = emptySet()
        var fromYear: Int? = null
        var toYear: Int? = null
        var excludeHiddenMovies: Boolean = false
        /**
         * A val, so the set is never replaced, only changed in place; build copies it.
         */
        val selectedGenres: HashSet<Genre2> = HashSet()
        var genresSearchMethod: GenresSearchMethod = GenresSearchMethod.ANY_OF
        /**
         * The defaults set the widest bounds: rating 0 to 100 and runtime 0 to Int.MAX_VALUE.
         */
        var minimumRating: Int = 0
        var maximumRating: Int = 100
        var minimumRuntime: Int = 0
        var maximumRuntime: Int = Int.MAX_VALUE
        var availableOnNetflix:Boolean = false
        /**
         * Returns this for chaining; adding a genre that is already present leaves the set
         * unchanged.
         */
        fun addGenre(genre: Genre2):Builder{
            selectedGenres.add(genre)
            return this
        }
        fun isGenresEmpty():Boolean{
            return selectedGenres.isEmpty()
        }
        fun clearGenres(){
            selectedGenres.clear()
        }
        /**
         * True only when the genre was present and has now been removed.
         */
        fun removeGenre(genre: Genre2):Boolean{
            return selectedGenres.remove(genre);
        }
        fun build(): SearchOptions {
            return SearchOptions(
                excludeItemsSeenBy,
                networks,
                fromYear,
                toYear,
                excludeHiddenMovies,
                HashSet(selectedGenres),
                genresSearchMethod,
                minimumRating,
                maximumRating,
                minimumRuntime,
                maximumRuntime,
                availableOnNetflix
            )
        }
    }
}
