// Stand-in for androidx.viewpager's PagerAdapter: the pages' count and titles, and the observers
// that hear when they change.
package androidx.viewpager.widget

import android.database.DataSetObserver

/**
 * Has no instantiateItem, destroyItem or isViewFromObject, unlike AndroidX.
 */
abstract class PagerAdapter {
    private val observers = ArrayList<DataSetObserver>()

    abstract fun getCount(): Int

    open fun getPageTitle(position: Int): CharSequence? = null

    fun registerDataSetObserver(observer: DataSetObserver) {
        observers.add(observer)
    }

    fun notifyDataSetChanged() = observers.forEach { it.onChanged() }
}
