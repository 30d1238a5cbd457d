/*
 * Joins base, size and path just as TemplatePosterUrl does: base "b/", MINIMUM and "/p.jpg" give
 * "b/w92/p.jpg".
 */
package app.image.profile

import app.image.AltUrlBuilder
import app.image.ImageSize
import java.io.Serializable

/** A TMDB profile picture: the base address, then the width, then the file path. */
data class ImagePath(private val baseUrl: String, private val path: String) : AltUrlBuilder, Serializable {
    override fun buildUrl(size: ImageSize): String = baseUrl + size.size + path
}
