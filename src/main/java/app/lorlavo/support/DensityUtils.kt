/*
 * Converts dp with TypedValue and the display metrics; toInt truncates, so 10.5 px becomes 10.
 */
package app.lorlavo.support

import android.content.res.Resources
import android.util.TypedValue

object DensityUtils {
    /** Converts density-independent pixels to whole pixels for the device's screen. */
    @JvmStatic
    fun dpToPx(resources: Resources, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
}
