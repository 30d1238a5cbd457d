package app.media

import app.model.MediaType
import java.time.ZonedDateTime

/** One title of an IMDb list export, by IMDb id, with its rank and when it was added. */
data class WatchlistEntry(val imdbId: String, val mediaType: MediaType, val rank: Int, val addedOn: ZonedDateTime?)
