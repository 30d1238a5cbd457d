package app.media

/** Ratings to send; RatedItemsSerializer writes it. */
data class ItemsRequest(val ratings: List<TraktRating>)
