package app.image

/** TMDB's poster widths; size is the path segment of the image address. */
enum class ImageSize(val size: String) {
    MINIMUM("w92"),
    W300("w300"),
    W342("w342"),
    W500("w500"),
    ORIGINAL("original"),
}
