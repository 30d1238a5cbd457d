/*
 * Darken keeps hue and saturation but scales brightness to 80%, and isDarkMode checks whether the
 * current configuration's night bits are set to yes.
 */
package app.lorlavo.support

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import androidx.annotation.ColorInt

@ColorInt
fun darken(@ColorInt color: Int): Int {
    val hsv = FloatArray(3)
    Color.colorToHSV(color, hsv)
    hsv[2] *= 0.8f
    return Color.HSVToColor(hsv)
}

fun isDarkMode(context: Context): Boolean {
    return context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
