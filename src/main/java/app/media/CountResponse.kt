package app.media

/** How many movies, shows and episodes a sync call added, together. */
data class CountResponse(val count: Int)
