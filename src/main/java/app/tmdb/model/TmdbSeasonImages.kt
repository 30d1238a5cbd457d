/*
 * Wraps the poster URL templates that PostersParser decodes for a season.
 */
package app.tmdb.model

import app.image.poster.TemplatePosterUrl

@JvmInline
value class TmdbSeasonImages(val images: List<TemplatePosterUrl>)
