/*
 * Wraps the ImageData that ImagesResponseParser decodes for a movie or show.
 */
package app.tmdb.model

import images.ImageData

@JvmInline
value class TmdbMovieShowImages(val imageData: ImageData)
