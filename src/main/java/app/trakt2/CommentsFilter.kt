/*
 * Sort orders for comment pages. toAnalyticsName uses the constant's name, so HIGHEST_RATED gives
 * highest_rated rather than its value.
 */
package app.trakt2

/**
 * The order of a comments page; value is Trakt's sort name.
 */
enum class CommentsFilter(val value: String) {
    LIKES("likes"),
    NEWEST("newest"),
    OLDEST("oldest"),
    HIGHEST_RATED("highest");

    fun toAnalyticsName(): String = name.lowercase()
}
