// Stand-in for androidx.core's ViewCompat and WindowInsetsCompat, over the framework's WindowInsets.
package androidx.core.view

import android.view.View
import android.view.WindowInsets
import androidx.core.graphics.Insets

fun interface OnApplyWindowInsetsListener {
    fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat
}

object ViewCompat {
    @JvmStatic
    fun setOnApplyWindowInsetsListener(view: View, listener: OnApplyWindowInsetsListener?) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null)
            return
        }
        view.setOnApplyWindowInsetsListener { v, insets ->
            listener.onApplyWindowInsets(v, WindowInsetsCompat(insets)).toWindowInsets()
        }
        // Unlike AndroidX's ViewCompat, which only sets the listener, this stub also requests a
        // new insets pass at once.
        view.requestApplyInsets()
    }

    @JvmStatic
    fun setElevation(view: View, elevation: Float) {
        view.elevation = elevation
    }

    @JvmStatic
    fun getElevation(view: View): Float = view.elevation
}

class WindowInsetsCompat(private val insets: WindowInsets) {
    object Type {
        @JvmStatic fun systemBars(): Int = WindowInsets.Type.systemBars()
        @JvmStatic fun ime(): Int = WindowInsets.Type.ime()
        @JvmStatic fun navigationBars(): Int = WindowInsets.Type.navigationBars()
        @JvmStatic fun displayCutout(): Int = WindowInsets.Type.displayCutout()
    }

    companion object {
        /** Insets that a listener used up, so that none reach the view's children. */
        @JvmField val CONSUMED = WindowInsetsCompat(WindowInsets.CONSUMED)
    }

    fun getInsets(typeMask: Int): Insets = Insets.toCompatInsets(insets.getInsets(typeMask))

    fun toWindowInsets(): WindowInsets = insets
}
