// Stand-in for AndroidX SwipeRefreshLayout (not served here): holds its content and a refreshing
// flag; a pull calls the listener through refresh().
package androidx.swiperefreshlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * No pull gesture is detected here, so only refresh() reaches the listener.
 */
class SwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun interface OnRefreshListener {
        fun onRefresh()
    }

    private var listener: OnRefreshListener? = null

    var isRefreshing = false

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    /** What a pull on the content does. */
    fun refresh() {
        isRefreshing = true
        listener?.onRefresh()
    }
}
