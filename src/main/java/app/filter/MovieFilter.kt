/*
 * Contravariant in T, so a filter written for a supertype also checks its subtypes.
 */
package app.filter

/** One rule a discovered title must pass to be shown. */
interface MovieFilter<in T> {
    suspend fun check(movie: T): Boolean
}
