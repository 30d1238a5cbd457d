/*
 * Inline wrapper that gives a list of trending lists its own type.
 */
package app.media

@JvmInline
value class TrendingLists(
    val lists: List<TrendingList>
)
