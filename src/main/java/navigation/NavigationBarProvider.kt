/*
 * getNavigationBar returns View?, so pages must handle a screen without a bar.
 */
package navigation

import android.view.View

/**
 * A screen that holds the bottom navigation bar, so its pages can reach it.
 */
interface NavigationBarProvider {
    fun getNavigationBar(): View?
}
