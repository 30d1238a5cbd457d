// Stand-in for androidx.fragment's FragmentPagerAdapter: a ViewPager's pages as fragments, made
// through the given FragmentManager.
package androidx.fragment.app

import androidx.viewpager.widget.PagerAdapter

/**
 * behavior is ignored here, while androidx uses it to resume only the current page.
 */
abstract class FragmentPagerAdapter(internal val fragmentManager: FragmentManager, behavior: Int) : PagerAdapter() {
    companion object {
        const val BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT = 1
    }

    abstract fun getItem(position: Int): Fragment
}
