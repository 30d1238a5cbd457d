/*
 * Builds an item list from the fixed ORDERS table and reports the tapped entry to the listener.
 */
package app.sort

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.history.SortOrder
import greenbits.moviepal.R

/**
 * Lets the user pick how the watchlist is ordered; the current order is ticked.
 */
class SortDialogFragment(private val current: SortOrder? = null) : DialogFragment() {
    fun interface Listener {
        fun onSortOrderSelected(order: SortOrder)
    }

    /**
     * Kept only in memory; if it is null when an item is tapped, the choice is dropped.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A label gets a tick prefix when its order equals current, e.g. "✓ " before the
        // title-ascending label.
        val labels = ORDERS.map { (order, label) -> (if (order == current) "✓ " else "") + getString(label) }
        // The click index is the tapped row's position in ORDERS, which matches because the labels
        // were built from ORDERS in order; setItems dismisses the dialog after a tap.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.sort_by)
            .setItems(labels.toTypedArray()) { _, which -> listener?.onSortOrderSelected(ORDERS[which].first) }
            .create()
    }

    private companion object {
        /**
         * Display order is the list order; the Boolean means ascending, so YEAR with false lists
         * the newest first.
         */
        val ORDERS = listOf(
            SortOrder(SortOrder.Field.TITLE, true) to R.string.sort_title_ascending,
            SortOrder(SortOrder.Field.TITLE, false) to R.string.sort_title_descending,
            SortOrder(SortOrder.Field.YEAR, false) to R.string.sort_year_newest,
            SortOrder(SortOrder.Field.YEAR, true) to R.string.sort_year_oldest,
            SortOrder(SortOrder.Field.RATING, false) to R.string.sort_rating_highest,
            SortOrder(SortOrder.Field.RATING, true) to R.string.sort_rating_lowest,
        )
    }
}
