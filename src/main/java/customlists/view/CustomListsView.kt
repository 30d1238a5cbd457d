/*
 * Contracts of the custom-lists screen: the view interface is what a presenter drives, and the
 * listener receives changes to which lists hold a medium.
 */
package customlists.view

import app.model.CustomList
import app.model.Medium

/** What CustomListsPresenter tells: the user's lists for a medium, and how applying the changes went. */
interface CustomListsView {
    fun showLoading()
    fun showLists(customLists: List<CustomList>)
    fun showEmptyLists()
    fun showError(error: Throwable)
    /** No Trakt account to read the lists from. */
    fun showNoSource()
    fun showLoggedIn()
    fun showLoggedOut()
    /** Every change was applied: [start] additions and [end] removals. */
    fun notifyItemRangeChanged(start: Int, end: Int)
    /** Some changes failed: [start] of them, out of [end]. */
    fun notifyItemRangeInserted(start: Int, end: Int)
}

/** Hears that a medium went into, or out of, one of the user's lists. */
interface CustomListsChangedListener {
    /**
     * The full medium is passed when it joins a list.
     */
    fun onListAdded(listId: Int, medium: Medium)
    /**
     * Only the medium's id is passed when it leaves a list.
     */
    fun onListRemoved(listId: Int, mediumId: Int)
}
