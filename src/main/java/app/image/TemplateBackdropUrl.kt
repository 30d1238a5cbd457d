/*
 * Builds an image URL by joining base URL, size string and path with nothing between them, so any
 * separators must already be in those strings.
 */
package app.image

import images.TmdbImageUrlBuilder

open class TemplateBackdropUrl(
  private val baseUrl: String,
  private val path: String
) : TmdbImageUrlBuilder {
  override fun resolveUrl(backdropResolution: ImageResolution): String =
    baseUrl + backdropResolution.size + path

  override fun buildUrl(size: ImageSize): String = baseUrl + size.size + path
}
