package app.model

/**
 * One page of results with the page number and overall totals.
 */
data class ItemsWithPaging(
    val items: List<Any>,
    val page: Int,
    val totalPages: Int,
    val totalResults: Int,
)
