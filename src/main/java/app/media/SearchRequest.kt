package app.media

/** A text search: the query and the page wanted. */
data class SearchRequest(val query: String, val page: Int)
