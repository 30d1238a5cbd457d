/*
 * Builds an inline CSS style sheet whose text color follows the theme's colorOnSurface.
 */
package app.trakt2

import greenbits.moviepal.R

import android.content.Context
import android.graphics.Color
import android.util.TypedValue

abstract class CommentStyles {
    companion object {
        @JvmStatic
        fun buildStyleSheet(context: Context): String {
            val typedValue = TypedValue()
            context.theme.resolveAttribute(R.attr.colorOnSurface, typedValue, true)
            // Only its red, green and blue channels are used, so alpha is dropped.
            val materialOnSurfaceColor = typedValue.data

            // Under .blurry-text the glyphs are transparent and only a 10px half-opacity shadow
            // shows, so text reads as a blur.
            return """
<style>
    body {
        color: rgb(${Color.red(materialOnSurfaceColor)}, ${Color.green(materialOnSurfaceColor)}, ${Color.blue(materialOnSurfaceColor)});
    }

    .blurry-text {
       color: transparent;
       text-shadow: 0 0 10px rgba(${Color.red(materialOnSurfaceColor)}, ${Color.green(materialOnSurfaceColor)}, ${Color.blue(materialOnSurfaceColor)}, 0.5);
    }
</style>
"""
        }
    }
}
