/*
 * Spinner adapter over Ints that shows a placeholder string in place of the first item, both in
 * the closed spinner and in its dropdown, and shows every other item as its decimal number.
 */
package app.ui.spinner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class NumberSpinnerAdapter(
    context: Context,
    items: MutableList<Int>,
    private val placeholderResId: Int
) : ArrayAdapter<Int>(context, android.R.layout.simple_spinner_dropdown_item, items) {

    /**
     * Index 0 always shows the placeholder, so the list's first value is never displayed; e.g.
     * items 0, 2, 4 appear as placeholder, 2, 4. The TextView cast holds because the row layout is
     * a text view.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        (view as TextView).text = if (position == 0) {
            context.getString(placeholderResId)
        } else {
            getItem(position)!!.toInt().toString()
        }
        return view
    }

    /**
     * Same mapping for the closed spinner, so a selection at index 0 displays the placeholder
     * text.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        (view as TextView).text = if (position == 0) {
            context.getString(placeholderResId)
        } else {
            getItem(position)!!.toInt().toString()
        }
        return view
    }
}
