// Stand-in for Material's Snackbar: a bar with a message and an optional action, laid over the
// bottom of the screen that holds the given view; it is dismissed by its action, by dismiss(), or
// after its duration, and tells its callbacks how.
package com.google.android.material.snackbar

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class Snackbar private constructor(private val parent: ViewGroup, text: CharSequence, private val duration: Int) {
    open class Callback {
        open fun onShown(snackbar: Snackbar) {}
        open fun onDismissed(snackbar: Snackbar, event: Int) {}

        companion object {
            const val DISMISS_EVENT_SWIPE = 0
            const val DISMISS_EVENT_ACTION = 1
            const val DISMISS_EVENT_TIMEOUT = 2
            const val DISMISS_EVENT_MANUAL = 3
            const val DISMISS_EVENT_CONSECUTIVE = 4
        }
    }

    val view: LinearLayout = LinearLayout(parent.context)
    private val messageView = TextView(parent.context).also { it.text = text }
    private val callbacks = ArrayList<Callback>()
    private var anchorView: View? = null
    private val handler = Handler(Looper.getMainLooper())
    var isShown = false
        private set

    init {
        view.setBackgroundColor(0xFF323232.toInt())
        messageView.setTextColor(0xFFFFFFFF.toInt())
        view.setPadding(32, 24, 32, 24)
        view.addView(messageView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setAction(textId: Int, listener: View.OnClickListener?): Snackbar =
        setAction(parent.context.getText(textId), listener)

    fun setAction(text: CharSequence, listener: View.OnClickListener?): Snackbar = apply {
        val action = TextView(parent.context)
        action.text = text
        action.setTextColor(0xFF80CBC4.toInt())
        action.setOnClickListener {
            listener?.onClick(it)
            dismiss(Callback.DISMISS_EVENT_ACTION)
        }
        view.addView(action)
    }

    fun setAnchorView(anchor: View?): Snackbar = apply { anchorView = anchor }

    fun addCallback(callback: Callback): Snackbar = apply { callbacks.add(callback) }

    /**
     * Shows at once over any other snackbar; Material first dismisses the shown one with
     * DISMISS_EVENT_CONSECUTIVE.
     */
    fun show() {
        val bottom = anchorView?.height ?: 0
        // Raised by the anchor's height only, as if the anchor sat at the bottom; Material places
        // the bar just above the anchor.
        parent.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).also { it.bottomMargin = bottom })
        isShown = true
        callbacks.toList().forEach { it.onShown(this) }
        // Any duration other than these constants gives 1500 ms; Material takes a positive
        // duration as milliseconds.
        if (duration != LENGTH_INDEFINITE) handler.postDelayed({ dismiss(Callback.DISMISS_EVENT_TIMEOUT) }, if (duration == LENGTH_LONG) 2750L else 1500L)
    }

    fun dismiss() = dismiss(Callback.DISMISS_EVENT_MANUAL)

    private fun dismiss(event: Int) {
        if (!isShown) return
        isShown = false
        handler.removeCallbacksAndMessages(null)
        parent.removeView(view)
        callbacks.toList().forEach { it.onDismissed(this, event) }
    }

    companion object {
        const val LENGTH_INDEFINITE = -2
        const val LENGTH_SHORT = -1
        const val LENGTH_LONG = 0

        @JvmStatic
        fun make(view: View, textId: Int, duration: Int): Snackbar = make(view, view.context.getText(textId), duration)

        @JvmStatic
        fun make(view: View, text: CharSequence, duration: Int): Snackbar {
            val root = view.rootView.findViewById<ViewGroup>(android.R.id.content) ?: view.rootView as ViewGroup
            return Snackbar(root, text, duration)
        }
    }
}
