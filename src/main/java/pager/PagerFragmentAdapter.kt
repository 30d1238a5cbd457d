/*
 * The two constructors pass the host to FragmentStateAdapter, which keeps the pages in that host's
 * fragment manager and lifecycle.
 */
package pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The pages of an activity's or a fragment's ViewPager2; subclasses say how many there are and create each one.
 */
abstract class PagerFragmentAdapter : FragmentStateAdapter {
    constructor(activity: FragmentActivity) : super(activity)
    constructor(fragment: Fragment) : super(fragment)
}
