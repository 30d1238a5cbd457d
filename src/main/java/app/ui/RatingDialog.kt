/*
 * Shows a dialog built from R.layout.dialog_rating and reports the chosen rating through a
 * callback.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import greenbits.moviepal.R

/** Asks for a rating out of ten, starting at the current one, and hands on the one the user picks. */
fun showRatingDialog(context: Context, current: Int, onRated: (Int) -> Unit) {
    val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rating, null)
    val ratingBar = dialogView.findViewById<SimpleRatingBar>(R.id.rating_bar)
    // Pre-fills the bar with the current rating, so pressing OK without a change hands that rating
    // back.
    ratingBar.rating = current.toFloat()
    // On OK, toInt truncates, so a bar at 7.5 reports 7. Cancel has no listener, so onRated is not
    // called.
    AlertDialog.Builder(context)
        .setView(dialogView)
        .setPositiveButton(R.string.action_ok) { _, _ -> onRated(ratingBar.rating.toInt()) }
        .setNegativeButton(R.string.action_cancel, null)
        .show()
}
