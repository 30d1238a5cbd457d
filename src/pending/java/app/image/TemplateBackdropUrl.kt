package app.image

open class TemplateBackdropUrl(
  private val baseUrl: String,
  private val path: String
) : ImageUrlProvider {
  /**
   * Plain concatenation with no separator, so the size string and path must carry their own
   * slashes.
   */
  override fun resolveUrl(backdropResolution: ImageResolution): String =
    baseUrl + backdropResolution.size + path
}
