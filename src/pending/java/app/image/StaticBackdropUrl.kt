package app.image

class StaticBackdropUrl(
  private val url: String,
  private val overviewUrl: String
) : ImageUrlProvider {

  /**
   * Only MINIMUM uses the overview URL; every other resolution uses the full URL.
   */
  override fun resolveUrl(backdropResolution: ImageResolution): String {
    return when (backdropResolution) {
      ImageResolution.MINIMUM -> overviewUrl
      else -> url
    }
  }

}
