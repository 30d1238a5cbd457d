/*
 * Stops an enclosing scroll view from stealing the picker's touch gestures, while still letting
 * the picker's own child views receive every event.
 */
package greenbits.moviepal.feature.moviedetails.movie.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TimePicker

class TimePickerForScrollViewParent(context: Context, attrs: AttributeSet) :
    TimePicker(context, attrs) {
    // Keeps an enclosing scroll view from taking over the picker's touch gestures.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // On the first touch, this asks every ancestor to stop intercepting for the rest
                // of the gesture. Returning false means the picker never takes the events itself.
                parent?.requestDisallowInterceptTouchEvent(true)
                false
            }
            else -> false
        }
    }
}
