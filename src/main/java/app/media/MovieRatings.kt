/*
 * Gives a list of CheckedRatedMovie values its own inline type, usually the bare list at runtime.
 */
package app.media

@JvmInline
value class MovieRatings(val ratings: List<CheckedRatedMovie>)
