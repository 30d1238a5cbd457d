// Stand-in for Material's TabLayout: a row of tab labels; TabLayoutMediator fills it from a
// ViewPager2 and tapping a label shows that page.
package com.google.android.material.tabs

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2

class TabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    class Tab internal constructor(internal val view: TextView) {
        fun setText(resId: Int): Tab = apply { view.setText(resId) }
        fun setText(text: CharSequence?): Tab = apply { view.text = text }
        val text: CharSequence? get() = view.text
    }

    private val tabs = ArrayList<Tab>()

    init {
        orientation = HORIZONTAL
    }

    val tabCount: Int get() = tabs.size

    fun getTabAt(index: Int): Tab? = tabs.getOrNull(index)

    internal fun setTabs(count: Int, pager: ViewPager2) {
        removeAllViews()
        tabs.clear()
        for (position in 0 until count) {
            val label = TextView(context).apply {
                gravity = Gravity.CENTER
                setPadding(16, 24, 16, 24)
                setOnClickListener { pager.setCurrentItem(position, true) }
            }
            addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            tabs.add(Tab(label))
        }
    }

    internal fun select(position: Int) {
        tabs.forEachIndexed { index, tab -> tab.view.alpha = if (index == position) 1f else 0.6f }
    }
}
