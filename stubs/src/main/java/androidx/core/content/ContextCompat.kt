// Stand-in for androidx.core's ContextCompat: the framework's own calls.
package androidx.core.content

import android.content.Context
import android.graphics.drawable.Drawable

object ContextCompat {
    @JvmStatic fun getColor(context: Context, id: Int): Int = context.getColor(id)
    @JvmStatic fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
    @JvmStatic fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
}
