package greenbits.moviepal.feature.tvshowdetails.tvshow.view

import altimage.AltUrlBuilder
import altimage.ImageSize
import greenbits.moviepal.ui.util.ImageActivity
import layout.nearestSizeByWidth

class AltUrlBuilderImageSource(
    private val urlBuilder: AltUrlBuilder
) : ImageActivity.ImageUrlProvider {
    /**
     * The size is chosen from the requested width, with ORIGINAL passed as the second argument to
     * nearestSizeByWidth.
     */
    override fun getOriginalUrl(maxWidth: Int): String =
        urlBuilder.getUrl(nearestSizeByWidth(maxWidth, ImageSize.ORIGINAL))

    /**
     * Thumbnails always use the MINIMUM size.
     */
    override fun getThumbnailUrl(): String =
        urlBuilder.getUrl(ImageSize.MINIMUM)
}
