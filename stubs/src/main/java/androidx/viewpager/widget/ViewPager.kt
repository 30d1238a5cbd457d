// Stand-in for androidx.viewpager's ViewPager over a FragmentPagerAdapter: it shows one page at a
// time, the fragment the adapter makes for it in a container of its own; pages once shown are kept
// and hidden while another shows.
package androidx.viewpager.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentPagerAdapter

class ViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val pages = HashMap<Int, FrameLayout>()
    internal val listeners = ArrayList<(Int) -> Unit>()

    var adapter: FragmentPagerAdapter? = null
        set(value) {
            field = value
            if (value != null && value.getCount() > 0) show(0)
        }

    var currentItem = 0
        set(value) {
            field = value
            // Unlike AndroidX, the item is not clamped to the adapter's range, and listeners hear
            // it even when it is unchanged.
            show(value)
            listeners.forEach { it(value) }
        }

    private fun show(position: Int) {
        val adapter = adapter ?: return
        val page = pages.getOrPut(position) {
            FrameLayout(context).also { container ->
                container.id = View.generateViewId()
                addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                adapter.fragmentManager.beginTransaction().add(container.id, adapter.getItem(position), "android:switcher:$id:$position").commitNow()
            }
        }
        pages.values.forEach { it.visibility = if (it === page) View.VISIBLE else View.GONE }
    }
}
