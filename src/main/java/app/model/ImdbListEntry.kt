package app.model

import java.time.ZonedDateTime
import movies.id.TraktId

/** One row of an IMDb list export; traktId is filled once the title is found on Trakt. */
data class ImdbListEntry(
    val imdbId: String,
    val type: MediaType,
    val rank: Int?,
    val addedAt: ZonedDateTime?,
    val traktId: TraktId?,
)
