/*
 * Loads backdrops, posters and stills into ImageViews with Glide, pairing each full-size request
 * with a low-resolution thumbnail request for the same image. The full size comes from the
 * nearest*ByView helpers, given the view and a default size. Only the first URL builder in a list
 * is used; for posters and stills an empty list shows a tinted camera icon, and a null list hands
 * loading to the caller's loadImageFunction. loadPosterImageWithCallback is loadImage with the
 * icon enabled and a callback that does nothing.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.image.ImageResolution
import app.image.ImageUrlProvider
import app.image.AltUrlBuilder
import app.image.ImageSize
import app.layout.nearestImageSizeByView
import app.layout.nearestResolutionByView
import app.layout.nearestTileSizeByView
import app.url.StillUrlBuilder
import app.url.TileSize
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import greenbits.moviepal.R

object PosterLoader {

    @JvmStatic
    fun loadBackdropImage(
        imageView: ImageView,
        backdropUrlBuilders: List<ImageUrlProvider>,
        fallbackResolution: ImageResolution,
        placeholderColorRes: Int,
        onClickListener: View.OnClickListener? = null,
    ) {
        val placeholderUrl: String?
        val url: String?

        if (backdropUrlBuilders.isNotEmpty()) {
            val imageUrlBuilder = backdropUrlBuilders[0]
            val resolution = nearestResolutionByView(imageView, fallbackResolution)

            url = imageUrlBuilder.resolveUrl(resolution)
            placeholderUrl = imageUrlBuilder.resolveUrl(ImageResolution.MINIMUM)
        } else {
            url = null
            placeholderUrl = null
        }

        val options = RequestOptions()
            .placeholder(ColorDrawable(ResourcesCompat.getColor(imageView.context.resources,
                placeholderColorRes,
                imageView.context.theme)))

        // The listener is attached to the thumbnail request, not the main one, so the click
        // listener is set only after the low-resolution image loads; if that load fails, no click
        // listener is attached even if the full image arrives.
        Glide.with(imageView.context).load(url).thumbnail(
            Glide.with(imageView.context).load(placeholderUrl).listener(
            object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    if (onClickListener != null) {
                        imageView.setOnClickListener(onClickListener)
                    }
                    // Returning false lets Glide go on and put the drawable into the view itself.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            }
        ))
            .apply(options)
            .into(imageView)
    }

    @JvmStatic
    fun loadPosterImage(
        imageView: ImageView,
        posterUrlBuilders: List<AltUrlBuilder>?,
        loadImageFunction: () -> Unit
    ) {
        // Unlike the version inside loadImage, this one also sets a light grey background behind
        // the tinted camera icon.
        fun setBackdropToEmpty(context: Context, imageView: ImageView) {
            val drawable = ResourcesCompat.getDrawable(context.resources,
                R.drawable.outline_photo_camera_gray_24,
                context.theme)!!
            DrawableCompat.setTint(drawable,
                ResourcesCompat.getColor(context.resources,
                    R.color.gray,
                    context.theme))

            imageView.background = ColorDrawable(
                ResourcesCompat.getColor(context.resources,
                    R.color.light_grey,
                    context.theme))

            Glide.with(imageView).load(drawable).into(imageView)
        }

        val context = imageView.context

        // The grey fill is requested first so a reused view drops its old image at once; a later
        // Glide request into the same view replaces this one.
        imageView.scaleType = ImageView.ScaleType.CENTER
        Glide.with(imageView).load(ColorDrawable(
            ResourcesCompat.getColor(context.resources,
                R.color.light_grey,
                context.theme))).into(imageView)

        if (posterUrlBuilders != null) {
            when (val imageUrlBuilder = posterUrlBuilders.firstOrNull()) {
                null -> {
                    setBackdropToEmpty(context, imageView)
                }
                else -> {
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP

                    // W342 is the default handed to the size helper; MINIMUM only feeds the quick
                    // thumbnail.
                    Glide.with(imageView)
                        .load(imageUrlBuilder.buildUrl(nearestImageSizeByView(imageView, ImageSize.W342)))
                        .thumbnail(Glide.with(imageView).load(imageUrlBuilder.buildUrl(ImageSize.MINIMUM)))
                        .into(imageView)
                }
            }
            // Returning here keeps loadImageFunction for the null-list case only.
            return
        }
        loadImageFunction.invoke()
    }

    @JvmStatic
    fun loadPosterImageWithCallback(
        imageView: ImageView,
        posterUrlBuilders: List<StillUrlBuilder>?,
        loadImageFunction: () -> Unit
    ) {
        loadImage(imageView, posterUrlBuilders, true, { toUnit(it) }, loadImageFunction)
    }

    @JvmStatic
    fun loadImage(
        imageView: ImageView,
        imageUrlBuilderList: List<StillUrlBuilder>?,
        showPlaceholder: Boolean,
        imageCallback: (Drawable) -> Unit,
        loadImageFunction: () -> Unit
    ) {
        fun setBackdropToEmpty(context: Context, imageView: ImageView) {
            val drawable = ResourcesCompat.getDrawable(context.resources,
                R.drawable.outline_photo_camera_gray_24,
                context.theme)!!
            DrawableCompat.setTint(drawable,
                ResourcesCompat.getColor(context.resources,
                    R.color.gray,
                    context.theme))

            // When showPlaceholder is false a null model is loaded, so no camera icon is shown.
            Glide.with(imageView).load(if (showPlaceholder) drawable else null).into(imageView)
        }

        val context = imageView.context

        if (imageUrlBuilderList != null) {
            when (val stillUrlBuilder = imageUrlBuilderList.firstOrNull()) {
                null -> {
                    // CENTER keeps the small icon at its own size, while real images below use
                    // CENTER_CROP to fill the view.
                    imageView.scaleType = ImageView.ScaleType.CENTER

                    setBackdropToEmpty(context, imageView)
                }
                else -> {
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP

                    // TileSize.ORIGINAL is the default handed to the size helper; MINIMUM only
                    // feeds the thumbnail.
                    val url = stillUrlBuilder.build(nearestTileSizeByView(imageView, TileSize.ORIGINAL))
                    val placeholder = stillUrlBuilder.build(TileSize.MINIMUM)

                    Glide.with(imageView).load(url).thumbnail(
                        Glide.with(imageView).load(placeholder)
                    ).listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                imageCallback.invoke(resource)
                                return false
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }
                        })
                        .into(imageView)
                }
            }
        } else {
            // The caller's function runs before the grey fill is requested, the reverse of the
            // order in loadPosterImage.
            loadImageFunction.invoke()

            imageView.scaleType = ImageView.ScaleType.CENTER
            Glide.with(imageView).load(ColorDrawable(
                ResourcesCompat.getColor(context.resources,
                    R.color.light_grey,
                    context.theme))).into(imageView)
        }
    }

    /**
     * No-op used as the image callback by loadPosterImageWithCallback.
     */
    private fun toUnit(drawable: Drawable) {}
}
