package app.tmdb.model

import images.ImageData

/**
 * Season posters, built through PostersParser with the shared URL builder.
 */
@JvmInline
value class TmdbSeasonImages(val images: List<ImageData>)
