/*
 * Supplies image URLs to ImageActivity: it maps a requested width, or the minimum resolution for
 * thumbnails, to an ImageResolution that the wrapped builder resolves into a URL.
 */
package greenbits.moviepal.feature.tvshowdetails.tvshow.view

import greenbits.moviepal.ui.util.ImageActivity
import app.image.ImageResolution
import images.TmdbImageUrlBuilder as ImageUrlBuilder
import app.layout.nearestResolutionByWidth

class UrlBuilderImageSource(
    private val urlBuilder: ImageUrlBuilder
) : ImageActivity.ImageUrlProvider {
    override fun getOriginalUrl(maxWidth: Int): String =
        urlBuilder.resolveUrl(nearestResolutionByWidth(maxWidth, ImageResolution.ORIGINAL))

    override fun getThumbnailUrl(): String =
        urlBuilder.resolveUrl(ImageResolution.MINIMUM)
}
