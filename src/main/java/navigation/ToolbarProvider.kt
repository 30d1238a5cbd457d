/*
 * getToolbar is non-null, so every implementing screen must have a toolbar.
 */
package navigation

import androidx.appcompat.widget.Toolbar

/**
 * A screen that holds the toolbar, so its pages can reach it.
 */
interface ToolbarProvider {
    fun getToolbar(): Toolbar
}
