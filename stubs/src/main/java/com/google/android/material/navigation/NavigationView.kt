// Stand-in for Material's NavigationView: the header layout (app:headerLayout) above a list of the
// menu's items (app:menu); tapping an item tells the listener.
package com.google.android.material.navigation

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.internal.MenuViews

class NavigationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {
    fun interface OnNavigationItemSelectedListener {
        fun onNavigationItemSelected(item: MenuItem): Boolean
    }

    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val headers = ArrayList<View>()
    private var listener: OnNavigationItemSelectedListener? = null

    val menu: Menu = MenuViews.inflate(context, this, MenuViews.resourceAttribute(attrs, "menu"))

    init {
        if (background == null) setBackgroundColor(Color.WHITE)
        addView(column)
        val header = MenuViews.resourceAttribute(attrs, "headerLayout")
        if (header != 0) inflateHeaderView(header)
        // Rows are made once, so later changes to the menu don't show; Material's view follows its
        // menu.
        addItems(menu)
    }

    fun inflateHeaderView(res: Int): View =
        LayoutInflater.from(context).inflate(res, column, false).also {
            column.addView(it, headers.size)
            headers.add(it)
        }

    fun getHeaderView(index: Int): View = headers[index]

    fun setNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener?) {
        this.listener = listener
    }

    private fun addItems(menu: Menu) {
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (!item.isVisible) continue
            val row = TextView(context).apply {
                text = item.title
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setPadding(pad, pad / 2 + pad / 4, pad, pad / 2 + pad / 4)
            }
            column.addView(row)
            if (item.hasSubMenu()) {
                row.setTypeface(row.typeface, Typeface.BOLD)
                row.setTextColor(Color.DKGRAY)
                addItems(item.subMenu!!)
            } else {
                // The listener's answer is dropped and no row shows as checked; Material checks
                // the item when the listener returns true.
                row.setOnClickListener { listener?.onNavigationItemSelected(item) }
            }
        }
    }
}
