// Stand-in for androidx.swiperefreshlayout's CircularProgressDrawable: a plain ring drawn in one
// colour (its colour filter's when set), in the size of its style.
package androidx.swiperefreshlayout.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Not Animatable here, so it has no start() or stop(), unlike AndroidX.
 */
class CircularProgressDrawable(context: Context) : Drawable() {
    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.GRAY }
    private var size = 40

    fun setStyle(style: Int) {
        size = if (style == LARGE) 56 else 40
        paint.strokeWidth = (if (style == LARGE) 3f else 2.5f) * density
        invalidateSelf()
    }

    override fun getIntrinsicWidth(): Int = (size * density).toInt()

    override fun getIntrinsicHeight(): Int = (size * density).toInt()

    /**
     * Draws a full, still ring, where the AndroidX drawable draws a spinning arc.
     */
    override fun draw(canvas: Canvas) {
        val radius = minOf(bounds.width(), bounds.height()) / 2f - paint.strokeWidth
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        const val LARGE = 0
        const val DEFAULT = 1
    }
}
