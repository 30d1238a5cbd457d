/*
 * Shows a one-button alert for a failed action.
 */
package greenbits.moviepal.ui.util

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import greenbits.moviepal.R

/**
 * The OK button has a null listener, so tapping it only dismisses the dialog.
 */
object ErrorDialog {
    /** Shows the message as the title, over what went wrong. */
    @JvmStatic
    fun show(context: Context, @StringRes message: Int, error: Throwable): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(message)
            .setMessage(error.message)
            .setPositiveButton(R.string.ok, null)
            .show()
}
