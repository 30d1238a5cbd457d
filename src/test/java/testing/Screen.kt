package testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** The first view under root that shows the text, or null. */
fun findText(root: View, text: String): TextView? = when {
    root is TextView && root.text.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
    else -> null
}

/** Taps the row that shows the text, as a finger on the screen would. */
fun tapRow(root: View, text: String) {
    var row: View = findText(root, text) ?: throw AssertionError("No \"$text\" on screen")
    while (!row.isClickable) row = row.parent as View
    row.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until the condition holds or ten seconds pass. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
