/*
 * Gives a list of CheckedInMovie values its own inline type, usually the bare list at runtime.
 */
package app.media

@JvmInline
value class MovieHistory(val movies: List<CheckedInMovie>)
