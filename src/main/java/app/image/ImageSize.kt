/*
 * ORIGINAL uses Int.MAX_VALUE so it compares above every fixed width; MINIMUM is the smallest, at
 * 92 pixels.
 */
package app.image

/** TMDB's poster widths; size is the path segment of the image address, width its pixels. */
enum class ImageSize(val size: String, val width: Int) {
    MINIMUM("w92", 92),
    W300("w300", 300),
    W342("w342", 342),
    W500("w500", 500),
    ORIGINAL("original", Int.MAX_VALUE),
}
