/*
 * ImagePath implements this for profile pictures; size picks the width segment.
 */
package app.image

/** Builds the address of a poster at a given width. */
interface AltUrlBuilder {
    fun buildUrl(size: ImageSize): String
}
