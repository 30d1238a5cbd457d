/*
 * Wraps the backdrop URL templates that ImageResultsParser decodes for tagged images.
 */
package app.tmdb.model

import app.image.TemplateBackdropUrl

@JvmInline
value class TmdbPersonTaggedImages(val images: List<TemplateBackdropUrl>)
