/*
 * Wraps the still URL builders that StillsParser decodes for an episode.
 */
package app.tmdb.model

import app.url.StillUrlBuilder

@JvmInline
value class TmdbEpisodeImages(val images: List<StillUrlBuilder>)
