/*
 * Opens a picture full screen. start() asks an ImageUrlProvider for two URLs and passes them as
 * extras. onCreate hands both to Glide: the small picture shows first and the full one replaces it
 * when loaded.
 */
package greenbits.moviepal.ui.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import greenbits.moviepal.R

/**
 * A picture on the whole screen: the size that fits the screen's width, shown over its smallest
 * size while it loads.
 */
class ImageActivity : AppCompatActivity() {

    /** The addresses of one picture: the size that fits a width, and the smallest. */
    interface ImageUrlProvider {
        /**
         * maxWidth is in pixels; start() passes the screen's width in pixels.
         */
        fun getOriginalUrl(maxWidth: Int): String

        fun getThumbnailUrl(): String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        val image = findViewById<ImageView>(R.id.full_image)
        // Glide.with(this) ties both loads to this activity's lifecycle. A missing extra gives a
        // null URL.
        Glide.with(this)
            .load(intent.getStringExtra(EXTRA_URL))
            .thumbnail(Glide.with(this).load(intent.getStringExtra(EXTRA_THUMBNAIL_URL)))
            .into(image)
        // A tap anywhere on the picture closes the screen.
        image.setOnClickListener { finish() }
    }

    companion object {
        /**
         * The extra keys are private, so only start() builds an intent this activity can read.
         */
        private const val EXTRA_URL = "url"
        private const val EXTRA_THUMBNAIL_URL = "thumbnail_url"

        /** Shows the picture the provider gives, at the width of the caller's screen. */
        fun start(context: Context, provider: ImageUrlProvider) {
            context.startActivity(
                Intent(context, ImageActivity::class.java)
                    .putExtra(EXTRA_URL, provider.getOriginalUrl(context.resources.displayMetrics.widthPixels))
                    .putExtra(EXTRA_THUMBNAIL_URL, provider.getThumbnailUrl())
            )
        }
    }
}
