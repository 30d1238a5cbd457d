package app.image

/** TMDB's backdrop widths; size is the path segment of the image address. */
enum class ImageResolution(val size: String) {
    MINIMUM("w300"),
    W300("w300"),
    W780("w780"),
    ORIGINAL("original"),
}
