// Stand-in for androidx.appcompat's ActionBarDrawerToggle: the toolbar's navigation button opens
// and closes the drawer.
package androidx.appcompat.app

import android.app.Activity
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

/**
 * Unlike the real toggle, the two content-description resources are never applied to the
 * navigation button.
 */
class ActionBarDrawerToggle(
    activity: Activity,
    private val drawerLayout: DrawerLayout,
    private val toolbar: Toolbar,
    openDrawerContentDescRes: Int,
    closeDrawerContentDescRes: Int,
) : DrawerLayout.DrawerListener {
    fun syncState() {
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size)
        toolbar.setNavigationOnClickListener {
            if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawer(Gravity.START)
            else drawerLayout.openDrawer(Gravity.START)
        }
    }

    override fun onDrawerOpened(drawerView: View) {}
    override fun onDrawerClosed(drawerView: View) {}
}
