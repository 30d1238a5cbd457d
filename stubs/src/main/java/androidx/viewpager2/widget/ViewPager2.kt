// Stand-in for androidx.viewpager2's ViewPager2: it shows one page at a time, the fragment its
// FragmentStateAdapter makes for the current item, each in a container of its own. Pages once shown
// are kept and hidden while another page shows.
package androidx.viewpager2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPager2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    abstract class OnPageChangeCallback {
        open fun onPageSelected(position: Int) {}
        open fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        open fun onPageScrollStateChanged(state: Int) {}
    }

    private val pages = HashMap<Long, FrameLayout>()
    private val callbacks = ArrayList<OnPageChangeCallback>()

    /**
     * Nothing here reads this flag, because this stub takes no swipes, while in AndroidX false
     * blocks the user's swipes.
     */
    var isUserInputEnabled = true

    var adapter: FragmentStateAdapter? = null
        set(value) {
            field?.onChanged = null
            field?.let { old -> pages.keys.forEach { key -> old.fragmentManager.findFragmentByTag("f$key")?.let { old.fragmentManager.beginTransaction().remove(it).commitNow() } } }
            removeAllViews()
            pages.clear()
            field = value
            value?.onChanged = { show(currentItem) }
            if (value != null && value.getItemCount() > 0) show(currentItem.coerceIn(0, value.getItemCount() - 1))
        }

    var currentItem = 0
        private set

    fun setCurrentItem(item: Int) = setCurrentItem(item, true)

    /**
     * smoothScroll is ignored and no scroll callbacks are sent, while AndroidX animates the change
     * and reports onPageScrolled and scroll states.
     */
    fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        val count = adapter?.getItemCount() ?: return
        if (count == 0) return
        val target = item.coerceIn(0, count - 1)
        val changed = target != currentItem
        show(target)
        if (changed) callbacks.forEach { it.onPageSelected(target) }
    }

    fun registerOnPageChangeCallback(callback: OnPageChangeCallback) {
        callbacks.add(callback)
    }

    private fun show(position: Int) {
        val adapter = adapter ?: return
        currentItem = position
        val key = adapter.getItemId(position)
        val page = pages.getOrPut(key) {
            FrameLayout(context).also { container ->
                container.id = View.generateViewId()
                addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                adapter.fragmentManager.beginTransaction()
                    .add(container.id, adapter.createFragment(position), "f$key")
                    .commitNow()
            }
        }
        pages.forEach { (pageKey, container) ->
            container.visibility = if (container === page) View.VISIBLE else View.GONE
            adapter.fragmentManager.findFragmentByTag("f$pageKey")?.setMenuVisibility(container === page)
        }
        adapter.fragmentManager.activity.invalidateOptionsMenu()
    }
}
