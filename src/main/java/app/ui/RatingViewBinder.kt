/*
 * Fills a rating badge with a percentage and one of three face icons picked from the rating the
 * caller's function returns.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import greenbits.moviepal.R

object RatingViewBinder {

    @JvmStatic
    fun bindRatingBadge(v: View, ratingFunction: () -> Int?) {
        // The function is called once per bind; null means no rating.
        val ratingValue: Int? = ratingFunction.invoke()

        val ratingTextView = v.findViewById<TextView>(R.id.percentage_text_view)

        if (ratingValue != null) {
            val smileImageView = v.findViewById<ImageView>(R.id.smile_image_view)
            val neutralImageView = v.findViewById<ImageView>(R.id.neutral_image_view)
            val badImageView = v.findViewById<ImageView>(R.id.bad_image_view)
            // Ratings of 75 and above show smile; 60–74 show neutral and
            // below 60 show bad.
            if (ratingValue < 75) {
                if (ratingValue >= 60) {
                    // Each icon's visibility is set on every bind, so a reused view does not
                    // keep its earlier state.
                    smileImageView.visibility = View.GONE
                    neutralImageView.visibility = View.VISIBLE
                    badImageView.visibility = View.GONE
                } else {
                    smileImageView.visibility = View.GONE
                    badImageView.visibility = View.VISIBLE
                    neutralImageView.visibility = View.GONE
                }
            } else {
                smileImageView.visibility = View.VISIBLE
                neutralImageView.visibility = View.GONE
                badImageView.visibility = View.GONE
            }

            // For example, 82 becomes "82%"; %% is the escaped percent sign.
            ratingTextView.text = String.format(
                "%d%%",
                ratingValue
            )

        } else {
            // With no rating only the text changes, so the three icons keep whatever visibility
            // the view had from its last bind.
            ratingTextView.text = "—"
        }

        // The wrapper is marked selected on every bind, with or without a rating.
        v.findViewById<View>(R.id.wrapper_framelayout).isSelected = true
    }

}
