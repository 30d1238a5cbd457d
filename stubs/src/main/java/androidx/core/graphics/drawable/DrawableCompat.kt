// Stand-in for AndroidX core's DrawableCompat (not served here): tints through the framework.
package androidx.core.graphics.drawable

import android.graphics.drawable.Drawable

object DrawableCompat {
    @JvmStatic
    fun setTint(drawable: Drawable, tint: Int) = drawable.setTint(tint)
}
