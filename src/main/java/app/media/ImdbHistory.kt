package app.media

import java.time.ZonedDateTime

/** Movies by IMDb id with when each was watched; ImdbHistorySerializer writes it. */
data class ImdbHistory(val watched: List<Pair<String, ZonedDateTime>>)
