package app.tmdb.model

import images.ImageData

/**
 * Profile images for a person, parsed through ProfilesParser.
 */
@JvmInline
value class TmdbPersonImages(val images: List<ImageData>)
