package greenbits.moviepal.feature.tvshowdetails.tvshow.view

import app.image.AltUrlBuilder
import app.image.ImageSize
import greenbits.moviepal.ui.util.ImageActivity
import app.layout.nearestImageSizeByWidth

class AltUrlBuilderImageSource(
    private val urlBuilder: AltUrlBuilder
) : ImageActivity.ImageUrlProvider {
    /**
     * The size is chosen from the requested width, with ORIGINAL passed as the second argument to
     * nearestImageSizeByWidth.
     */
    override fun getOriginalUrl(maxWidth: Int): String =
        urlBuilder.buildUrl(nearestImageSizeByWidth(maxWidth, ImageSize.ORIGINAL))

    /**
     * Thumbnails always use the MINIMUM size.
     */
    override fun getThumbnailUrl(): String =
        urlBuilder.buildUrl(ImageSize.MINIMUM)
}
