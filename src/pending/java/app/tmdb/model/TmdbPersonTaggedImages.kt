package app.tmdb.model

import images.ImageData

/**
 * Images in which a person is tagged, parsed through ImageResultsParser.
 */
@JvmInline
value class TmdbPersonTaggedImages(val images: List<ImageData>)
