/*
 * Sets app-wide Glide defaults so image requests prefer RGB_565 decoding, which uses 2 bytes per
 * pixel instead of the 4 of ARGB_8888.
 */
package greenbits.moviepal.conf

import android.content.Context

import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

@GlideModule
class MyGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val defaultOptions = RequestOptions().format(DecodeFormat.PREFER_RGB_565)
        builder.setDefaultRequestOptions(defaultOptions)
    }
}
