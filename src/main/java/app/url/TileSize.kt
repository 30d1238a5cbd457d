/*
 * ORIGINAL's Int.MAX_VALUE width places it above every fixed width in any comparison.
 */
package app.url

/** TMDB's episode still widths; pathSegment is the path segment of the image address. */
enum class TileSize(val pathSegment: String, val width: Int) {
    MINIMUM("w92", 92),
    W92("w92", 92),
    ORIGINAL("original", Int.MAX_VALUE),
}
