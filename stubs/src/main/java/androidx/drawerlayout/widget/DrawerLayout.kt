// Stand-in for androidx.drawerlayout's DrawerLayout: the first child is the content; a child with a
// start or end layout_gravity is a drawer, drawn over the content while open and hidden while closed.
package androidx.drawerlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

class DrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    interface DrawerListener {
        fun onDrawerOpened(drawerView: View)
        fun onDrawerClosed(drawerView: View)
    }

    private val listeners = ArrayList<DrawerListener>()

    fun addDrawerListener(listener: DrawerListener) {
        listeners.add(listener)
    }

    private fun drawer(gravity: Int): View? {
        val absolute = Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
        return (0 until childCount).map { getChildAt(it) }.firstOrNull {
            val childGravity = (it.layoutParams as LayoutParams).gravity
            childGravity != LayoutParams.UNSPECIFIED_GRAVITY &&
                Gravity.getAbsoluteGravity(childGravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK == absolute
        }
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if ((child.layoutParams as LayoutParams).gravity != LayoutParams.UNSPECIFIED_GRAVITY) child.visibility = View.GONE
    }

    fun isDrawerOpen(gravity: Int): Boolean = drawer(gravity)?.visibility == View.VISIBLE

    fun openDrawer(gravity: Int) {
        val view = drawer(gravity) ?: throw IllegalArgumentException("No drawer view found with gravity $gravity")
        if (view.visibility == View.VISIBLE) return
        // The drawer appears at once with no scrim, so a tap on the content doesn't close it as
        // AndroidX does.
        view.visibility = View.VISIBLE
        view.bringToFront()
        // Listeners hear at once here, not after a slide animation as in AndroidX.
        listeners.forEach { it.onDrawerOpened(view) }
    }

    fun closeDrawer(gravity: Int) {
        val view = drawer(gravity) ?: throw IllegalArgumentException("No drawer view found with gravity $gravity")
        if (view.visibility != View.VISIBLE) return
        view.visibility = View.GONE
        listeners.forEach { it.onDrawerClosed(view) }
    }
}
