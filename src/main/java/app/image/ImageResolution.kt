/*
 * ORIGINAL's Int.MAX_VALUE makes it compare above every real width; MINIMUM and W300 are
 * identical.
 */
package app.image

/** TMDB's backdrop widths; size is the path segment of the image address, width its pixels. */
enum class ImageResolution(val size: String, val width: Int) {
    MINIMUM("w300", 300),
    W300("w300", 300),
    W780("w780", 780),
    ORIGINAL("original", Int.MAX_VALUE),
}
