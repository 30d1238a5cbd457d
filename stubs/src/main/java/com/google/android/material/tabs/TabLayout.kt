// Stand-in for Material's TabLayout: a row of tab labels; TabLayoutMediator fills it from a
// ViewPager2, setupWithViewPager from a ViewPager's adapter (again when its titles change), and
// tapping a label shows that page.
package com.google.android.material.tabs

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.database.DataSetObserver
import androidx.viewpager.widget.ViewPager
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

    fun setupWithViewPager(pager: ViewPager) {
        // With no adapter nothing happens, and one set later is never picked up; Material's
        // TabLayout also follows adapter changes.
        val adapter = pager.adapter ?: return
        fun titles() {
            setTabs(adapter.getCount()) { pager.currentItem = it }
            tabs.forEachIndexed { position, tab -> tab.setText(adapter.getPageTitle(position)) }
            select(pager.currentItem)
        }
        titles()
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() = titles()
        })
        pager.listeners.add { select(it) }
    }

    internal fun setTabs(count: Int, pager: ViewPager2) = setTabs(count) { pager.setCurrentItem(it, true) }

    private fun setTabs(count: Int, open: (Int) -> Unit) {
        removeAllViews()
        tabs.clear()
        for (position in 0 until count) {
            val label = TextView(context).apply {
                gravity = Gravity.CENTER
                setPadding(16, 24, 16, 24)
                setOnClickListener { open(position) }
            }
            addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            tabs.add(Tab(label))
        }
    }

    internal fun select(position: Int) {
        tabs.forEachIndexed { index, tab -> tab.view.alpha = if (index == position) 1f else 0.6f }
    }
}
