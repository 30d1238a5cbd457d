package greenbits.moviepal.feature.tvshowdetails.tvshow.view

import greenbits.moviepal.ui.util.ImageActivity
import app.image.ImageResolution
import image.ImageUrlBuilder
import layout.nearestResolutionByWidth

class UrlBuilderImageSource(
    private val urlBuilder: ImageUrlBuilder
) : ImageActivity.ImageUrlProvider {
    /**
     * The resolution is chosen from the requested width, with ORIGINAL passed as the second
     * argument to nearestResolutionByWidth.
     */
    override fun getOriginalUrl(maxWidth: Int): String =
        urlBuilder.getUrl(nearestResolutionByWidth(maxWidth, ImageResolution.ORIGINAL))

    /**
     * Thumbnails always use the MINIMUM resolution, whatever the display width.
     */
    override fun getThumbnailUrl(): String =
        urlBuilder.getUrl(ImageResolution.MINIMUM)
}
