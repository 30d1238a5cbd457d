package app.tmdb.model

import images.ImageData

/**
 * Episode stills, each with its URL built by a shared ImageUrlBuilder.
 */
@JvmInline
value class TmdbEpisodeImages(val images: List<ImageData>)
