// Stand-in for AndroidX core's ResourcesCompat (not served here): reads colours and drawables
// through the framework with the given theme.
package androidx.core.content.res

import android.content.res.Resources
import android.graphics.drawable.Drawable

object ResourcesCompat {
    @JvmStatic
    fun getColor(res: Resources, id: Int, theme: Resources.Theme?): Int = res.getColor(id, theme)

    @JvmStatic
    fun getDrawable(res: Resources, id: Int, theme: Resources.Theme?): Drawable? = res.getDrawable(id, theme)
}
