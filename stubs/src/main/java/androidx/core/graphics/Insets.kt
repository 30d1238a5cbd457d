// Stand-in for androidx.core's Insets: four edges in pixels.
package androidx.core.graphics

/**
 * AndroidX's equals is missing, so two Insets with the same edges compare unequal.
 */
class Insets private constructor(@JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int) {
    companion object {
        @JvmField val NONE = Insets(0, 0, 0, 0)

        @JvmStatic fun of(left: Int, top: Int, right: Int, bottom: Int): Insets = Insets(left, top, right, bottom)

        @JvmStatic fun toCompatInsets(insets: android.graphics.Insets): Insets =
            of(insets.left, insets.top, insets.right, insets.bottom)
    }
}
