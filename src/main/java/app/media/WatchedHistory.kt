package app.media

import java.time.ZonedDateTime
import movies.id.TraktId

/** Titles by Trakt id with when each was watched; WatchedHistorySerializer writes it. */
data class WatchedHistory(val watched: List<Pair<TraktId, ZonedDateTime>>)
