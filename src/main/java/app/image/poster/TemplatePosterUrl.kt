/*
 * Builds both poster and backdrop addresses from one base and path by plain concatenation, so
 * baseUrl must end with a slash and path must start with one.
 */
package app.image.poster

import app.image.ImageResolution
import app.image.ImageSize
import images.TmdbImageUrlBuilder
import java.io.Serializable

/** A TMDB poster: the base address, then the width, then the file path. */
data class TemplatePosterUrl(private val baseUrl: String, private val path: String) : TmdbImageUrlBuilder, Serializable {
    /**
     * With base "b/", W342 and path "/a.jpg", this gives "b/w342/a.jpg".
     */
    override fun buildUrl(size: ImageSize): String = baseUrl + size.size + path

    override fun resolveUrl(backdropResolution: ImageResolution): String = baseUrl + backdropResolution.size + path
}
