package app.url

/** TMDB's episode still widths; pathSegment is the path segment of the image address. */
enum class TileSize(val pathSegment: String) {
    MINIMUM("w92"),
    W92("w92"),
    ORIGINAL("original"),
}
