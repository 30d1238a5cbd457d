/*
 * Typed Trakt ids: each kind is its own subclass, so ids of different kinds never compare equal
 * even with the same number.
 */
package movies.id

import java.io.Serializable

/**
 * A Trakt item by its Trakt id. The subclasses name the kind of item; two ids are equal when they
 * are of the same kind and number.
 */
open class TraktId(val id: Int) : Serializable {
    /**
     * Compares runtime classes rather than using is, so MovieKey(5) != ShowKey(5) and a plain
     * TraktId(5) matches neither.
     */
    override fun equals(other: Any?): Boolean = other != null && other.javaClass == javaClass && (other as TraktId).id == id
    /**
     * Mixing in the class name gives different kinds with one number different hashes most of the
     * time.
     */
    override fun hashCode(): Int = 31 * javaClass.name.hashCode() + id
    /**
     * Prints the kind and number, e.g. MovieKey(42).
     */
    override fun toString(): String = "${javaClass.simpleName}($id)"
}

/** A movie, show or other item, by its Trakt id. */
class ItemRef(id: Int) : TraktId(id) {
    companion object {
        /**
         * Named like a constructor, so ItemRef.Trakt(3) reads as one; it equals ItemRef(3).
         */
        @Suppress("FunctionName")
        fun Trakt(id: Int) = ItemRef(id)
    }
}

/** A movie by its Trakt id. */
class MovieKey(id: Int) : TraktId(id)

/** A show by its Trakt id. */
class ShowKey(id: Int) : TraktId(id)

/** A season by its Trakt id. */
class SeasonKey(id: Int) : TraktId(id)

/** An episode by its Trakt id. */
class EpisodeTraktId(id: Int) : TraktId(id)

/** An episode by its Trakt id. */
class ShowId(id: Int) : TraktId(id)

/** A user's custom list by its Trakt id. */
class CustomListKey(id: Int) : TraktId(id)

/** A movie or show by its Trakt id, when either kind may be meant. */
class MediaRef(id: Int) : TraktId(id)
