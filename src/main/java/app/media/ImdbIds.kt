package app.media

/** Movies by IMDb id; ImdbIdsSerializer writes it. */
data class ImdbIds(val ids: List<String>)
