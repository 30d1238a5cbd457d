package app.media

/** How many movies a sync call added. */
data class AddedMoviesCount(val count: Int)
