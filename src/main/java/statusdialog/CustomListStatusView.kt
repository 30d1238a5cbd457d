/*
 * Adapts the presenter's CustomListsView calls onto the lists dialog's own methods through default
 * methods, so the dialog implements only the abstract members here and in StatusView.
 */
package statusdialog

import app.model.CustomList
import customlists.view.CustomListsChangedListener
import customlists.view.CustomListsView

/** The lists dialog as the presenter's view: the presenter's calls, answered by the dialog's own members. */
interface CustomListStatusView : StatusView, CustomListsView {
    fun showCustomLists(customLists: MutableList<CustomList>)
    fun showEmptyState()
    fun showErrorState()
    fun openCreateList()
    fun openTraktLogin()

    /**
     * Copies the list into a new mutable one, so the dialog can change it without touching the
     * presenter's list.
     */
    override fun showLists(customLists: List<CustomList>) = showCustomLists(customLists.toMutableList())
    override fun showEmptyLists() = showEmptyState()
    override fun showNoSource() = showErrorState()
    override fun showLoggedOut() = openTraktLogin()
    /**
     * Passes the range bounds on as the change result's two counts, in the same order.
     */
    override fun notifyItemRangeChanged(start: Int, end: Int) = showListChangeResult(start, end)
    override fun notifyItemRangeInserted(start: Int, end: Int) = showFailureToast(end - start, start)
}

/**
 * Same type as CustomListsChangedListener under this package's name; it is not a new type.
 */
typealias CustomListStatusListener = CustomListsChangedListener
