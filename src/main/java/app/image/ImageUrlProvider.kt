/*
 * Counterpart of AltUrlBuilder that takes a backdrop resolution instead of a poster size.
 */
package app.image

/** Builds the address of a backdrop at a given width. */
interface ImageUrlProvider {
    fun resolveUrl(backdropResolution: ImageResolution): String
}
