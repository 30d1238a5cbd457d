// Stand-in for androidx.viewpager2's FragmentStateAdapter: it makes the fragment of each page that
// ViewPager2 shows, through the given FragmentManager.
package androidx.viewpager2.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/**
 * Unlike AndroidX, this is not a RecyclerView.Adapter, so it has no notifyItem methods.
 */
abstract class FragmentStateAdapter(internal val fragmentManager: FragmentManager) {
    constructor(activity: FragmentActivity) : this(activity.supportFragmentManager)
    constructor(fragment: Fragment) : this(fragment.childFragmentManager)

    internal var onChanged: (() -> Unit)? = null

    abstract fun getItemCount(): Int
    abstract fun createFragment(position: Int): Fragment

    open fun getItemId(position: Int): Long = position.toLong()

    fun notifyDataSetChanged() {
        onChanged?.invoke()
    }
}
