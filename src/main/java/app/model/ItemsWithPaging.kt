/*
 * Wraps one page of results with its page number and totals.
 */
package app.model

data class ItemsWithPaging<out T>(
    val items: List<T>,
    val page: Int,
    val totalPages: Int,
    val totalResults: Int,
)
