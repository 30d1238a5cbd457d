/*
 * Builds one comparator from the order's field, flips it for descending, and sorts a copy.
 */
package app.sorting

import app.history.SortOrder
import app.model.Medium
import app.model.Show
import app.model.TitleDetails

/**
 * Orders movies and shows by the sort order's field; a null order keeps the source's order.
 */
fun sortMedia(list: List<Medium>, sortOrder: SortOrder?): List<Medium> {
    // Returns the caller's list itself, not a copy.
    if (sortOrder == null) return list
    val comparator: Comparator<Medium> = when (sortOrder.field) {
        // Case-insensitive, so "alien" sits next to "Aliens".
        SortOrder.Field.TITLE -> compareBy(String.CASE_INSENSITIVE_ORDER) { titleOf(it) }
        // compareBy puts null years first, so unknown years lead when ascending and trail when
        // descending.
        SortOrder.Field.YEAR -> compareBy { yearOf(it) }
        SortOrder.Field.RATING -> compareBy { ratingOf(it) }
    }
    // sortedWith is stable, so equal keys keep the source's order; reversing the whole comparator
    // also moves nulls and empty titles to the end.
    return list.sortedWith(if (sortOrder.ascending) comparator else comparator.reversed())
}

private fun titleOf(medium: Medium) = when (medium) {
    is TitleDetails -> medium.title
    is Show -> medium.title
    else -> ""
}

private fun yearOf(medium: Medium) = when (medium) {
    is TitleDetails -> medium.year
    is Show -> medium.year
    else -> null
}

private fun ratingOf(medium: Medium) = when (medium) {
    is TitleDetails -> medium.rating
    is Show -> medium.rating
    else -> 0f
}
