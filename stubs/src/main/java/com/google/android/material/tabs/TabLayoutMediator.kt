// Stand-in for Material's TabLayoutMediator: makes one tab per page of the ViewPager2, lets the
// caller title each, and keeps the selected tab in step with the page shown.
package com.google.android.material.tabs

import androidx.viewpager2.widget.ViewPager2

class TabLayoutMediator(
    private val tabLayout: TabLayout,
    private val viewPager: ViewPager2,
    private val tabConfigurationStrategy: TabConfigurationStrategy
) {
    fun interface TabConfigurationStrategy {
        fun onConfigureTab(tab: TabLayout.Tab, position: Int)
    }

    fun attach() {
        // A missing adapter gives no tabs here, where Material's attach throws.
        val count = viewPager.adapter?.getItemCount() ?: 0
        tabLayout.setTabs(count, viewPager)
        for (position in 0 until count) {
            tabConfigurationStrategy.onConfigureTab(tabLayout.getTabAt(position)!!, position)
        }
        tabLayout.select(viewPager.currentItem)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = tabLayout.select(position)
        })
    }
}
