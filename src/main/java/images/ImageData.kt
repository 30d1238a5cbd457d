/*
 * Pairs the poster URL builders with the backdrop URL builders.
 */
package images

data class ImageData(
    val posterUrlBuilders: List<TmdbImageUrlBuilder>,
    val backdropUrlBuilders: List<TmdbImageUrlBuilder>
)
