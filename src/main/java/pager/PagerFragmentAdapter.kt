package pager

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The pages of an activity's ViewPager2; subclasses say how many there are and create each one.
 */
abstract class PagerFragmentAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity)
