// Stand-in for Material's BottomNavigationView: a row with one tab per item of app:menu; the
// selected tab is coloured. Selecting an item asks the listener, which may refuse it.
package com.google.android.material.bottomnavigation

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.internal.MenuViews

class BottomNavigationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    @Deprecated("Use NavigationBarView.OnItemSelectedListener")
    fun interface OnNavigationItemSelectedListener {
        fun onNavigationItemSelected(item: MenuItem): Boolean
    }

    val menu: Menu = MenuViews.inflate(context, this, MenuViews.resourceAttribute(attrs, "menu"))
    private val tabs = ArrayList<Pair<MenuItem, TextView>>()
    @Suppress("DEPRECATION")
    private var listener: OnNavigationItemSelectedListener? = null

    var selectedItemId: Int = if (menu.size() > 0) menu.getItem(0).itemId else 0
        set(value) {
            val item = menu.findItem(value) ?: return
            @Suppress("DEPRECATION")
            if (listener?.onNavigationItemSelected(item) == false) return
            field = value
            refresh()
        }

    init {
        orientation = HORIZONTAL
        if (background == null) setBackgroundColor(Color.WHITE)
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val tab = TextView(context).apply {
                // Only the title is shown, while Material's tabs also show the item's icon.
                text = item.title
                gravity = Gravity.CENTER
                maxLines = 1
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setPadding(0, pad, 0, pad)
                setOnClickListener { selectedItemId = item.itemId }
            }
            addView(tab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            tabs.add(item to tab)
        }
        refresh()
    }

    @Deprecated("Use setOnItemSelectedListener")
    @Suppress("DEPRECATION")
    fun setOnNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener?) {
        this.listener = listener
    }

    private fun refresh() {
        for ((item, tab) in tabs) {
            val selected = item.itemId == selectedItemId
            item.isChecked = selected
            tab.setTextColor(if (selected) Color.rgb(0x1E, 0x6F, 0xD9) else Color.DKGRAY)
            tab.setBackgroundColor(if (selected) Color.rgb(0xE3, 0xEE, 0xFB) else Color.TRANSPARENT)
        }
    }
}
