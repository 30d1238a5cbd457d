package images

import app.image.AltUrlBuilder
import app.image.ImageUrlProvider

/** A TMDB image: its address at any poster or backdrop width. */
interface TmdbImageUrlBuilder : AltUrlBuilder, ImageUrlProvider
