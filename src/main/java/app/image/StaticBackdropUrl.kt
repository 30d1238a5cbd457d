/*
 * Returns one of two fixed URLs rather than building one: the overview URL for the minimum
 * resolution or size, and the main URL for any other value.
 */
package app.image

import images.TmdbImageUrlBuilder

class StaticBackdropUrl(
  private val url: String,
  private val overviewUrl: String
) : TmdbImageUrlBuilder {

  override fun resolveUrl(backdropResolution: ImageResolution): String {
    return when (backdropResolution) {
      ImageResolution.MINIMUM -> overviewUrl
      else -> url
    }
  }

  override fun buildUrl(size: ImageSize): String = if (size == ImageSize.MINIMUM) overviewUrl else url
}
