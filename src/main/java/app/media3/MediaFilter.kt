package app.media3

import app.model.Medium
import greenbits.moviepal.ui.mediastrips.model.MediaProvider

/**
 * A paged source of movies or shows for a poster strip or grid.
 */
interface MediaFilter : MediaProvider<Medium>
