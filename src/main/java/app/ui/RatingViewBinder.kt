package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import greenbits.moviepal.R

object RatingViewBinder {

    @JvmStatic
    fun bindRatingBadge(v: View, ratingFunction: () -> Int?) {
        val ratingValue: Int? = ratingFunction.invoke()

        val ratingTextView = v.findViewById<TextView>(R.id.percentage_text_view)

        if (ratingValue != null) {
            // Ratings of 75 and above keep the layout's default smile; 60–74 show neutral and
            // below 60 show bad.
            if (ratingValue < 75) {
                if (ratingValue >= 60) {
                    val smileImageView = v.findViewById<ImageView>(R.id.smile_image_view)
                    val neutralImageView = v.findViewById<ImageView>(R.id.neutral_image_view)
                    // Icons that are hidden are never made visible again here, so a reused view
                    // keeps its earlier state.
                    smileImageView.visibility = View.GONE
                    neutralImageView.visibility = View.VISIBLE
                } else {
                    val smileImageView = v.findViewById<ImageView>(R.id.smile_image_view)
                    val badImageView = v.findViewById<ImageView>(R.id.bad_image_view)
                    smileImageView.visibility = View.GONE
                    badImageView.visibility = View.VISIBLE
                }
            }

            ratingTextView.text = String.format(
                "%d%%",
                ratingValue
            )

        } else {
            // A missing rating shows a dash instead of a percentage.
            ratingTextView.text = "—"
        }

        // Selected is set whether or not a rating exists.
        v.findViewById<View>(R.id.wrapper_framelayout).isSelected = true
    }

}
