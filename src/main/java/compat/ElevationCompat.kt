/*
 * Static wrappers over View.elevation, callable from Java through @JvmStatic.
 */
package compat

import android.view.View

/**
 * Reads and sets a view's elevation.
 */
object ElevationCompat {
    @JvmStatic
    fun getElevation(view: View): Float = view.elevation

    @JvmStatic
    fun setElevation(view: View, elevation: Float) {
        view.elevation = elevation
    }
}
