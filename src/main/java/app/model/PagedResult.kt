package app.model

/**
 * One page of a paged Trakt reply, with the page and item totals from its pagination headers.
 */
data class PagedResult<out T>(
    val items: List<T>,
    val page: Int,
    val pageCount: Int,
    val itemCount: Int,
)
