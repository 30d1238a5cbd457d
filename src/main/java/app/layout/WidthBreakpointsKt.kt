package app.layout

import android.view.View
import app.image.ImageResolution
import app.image.ImageSize as PreviewSize
import app.image.ImageSize
import app.url.TileSize

fun nearestResolutionByWidth(width: Int, fallback: ImageResolution): ImageResolution =
    pickNearestNonNegative(ImageResolution.values(), width, fallback) { it.width }

/**
 * Reads view.width as it is now, so an unmeasured view with width 0 gets [fallback].
 */
fun nearestResolutionByView(view: View, fallback: ImageResolution): ImageResolution =
    pickNearestNonNegative(ImageResolution.values(), view.width, fallback) { it.width }

fun nearestImageSizeByWidth(width: Int, fallback: ImageSize): ImageSize =
    pickNearestNonNegative(ImageSize.values(), width, fallback) { it.width }

fun nearestImageSizeByView(view: View, fallback: ImageSize): ImageSize =
    pickNearestNonNegative(ImageSize.values(), view.width, fallback) { it.width }

fun nearestPreviewSizeByWidth(width: Int, fallback: PreviewSize): PreviewSize =
    pickNearestNonNegative(PreviewSize.values(), width, fallback) { it.width }

fun nearestPreviewSizeByView(view: View, fallback: PreviewSize): PreviewSize =
    pickNearestNonNegative(PreviewSize.values(), view.width, fallback) { it.width }

fun nearestTileSizeByView(view: View, fallback: TileSize): TileSize =
    pickNearestNonNegative(TileSize.values(), view.width, fallback) { it.width }

// Returns the entry whose width is the smallest one not below [current];
// a [current] of 0 (e.g. a view not laid out yet) yields [fallback].
private fun <T> pickNearestNonNegative(
    values: Array<T>,
    current: Int,
    fallback: T,
    mapper: (T) -> Int
): T {
    if (current == 0) {
        return fallback
    }

    // Widths 320, 640 and 1280 with current 500 give differences -180, 140 and 780, so 640 is
    // picked. If every width is below [current], minByOrNull yields null and [fallback] is returned.
    val differences = values
        .map { mapper(it) - current }
        .withIndex()
        .filter { it.value >= 0 }
        .minByOrNull { it.value } ?: return fallback

    // withIndex runs before the filter, so the index still points into [values].
    return values[differences.index]
}
