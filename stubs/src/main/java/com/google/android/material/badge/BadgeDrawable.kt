// Stand-in for Material's BadgeDrawable and BadgeUtils (not served here): a filled circle with a
// count, laid over a toolbar menu item's icon.
package com.google.android.material.badge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import androidx.appcompat.widget.Toolbar

class BadgeDrawable private constructor(private val density: Float) : Drawable() {
    var number = 0
        set(value) {
            field = value
            invalidateSelf()
        }
    private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 9 * density
    }

    override fun draw(canvas: Canvas) {
        if (!isVisible) return
        val radius = 7 * density
        val x = bounds.right - radius
        val y = bounds.top + radius
        canvas.drawCircle(x, y, radius, circle)
        canvas.drawText(number.toString(), x, y - (text.ascent() + text.descent()) / 2, text)
    }

    fun setVisible(visible: Boolean) {
        setVisible(visible, false)
    }

    override fun setAlpha(alpha: Int) {
        circle.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        @JvmStatic
        fun create(context: Context) = BadgeDrawable(context.resources.displayMetrics.density)
    }
}

object BadgeUtils {
    @JvmStatic
    fun attachBadgeDrawable(badge: BadgeDrawable, toolbar: Toolbar, menuItemId: Int) {
        val item = toolbar.menu.findItem(menuItemId) ?: return
        // Unlike Material's BadgeUtils, which lays the badge over the item's view, this stub wraps
        // the item's icon in a LayerDrawable, so each call adds another layer.
        item.icon = LayerDrawable(listOfNotNull(item.icon, badge).toTypedArray())
    }
}
