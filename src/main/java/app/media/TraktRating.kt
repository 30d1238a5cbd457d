/*
 * Pairs the item's id with the integer rating given to it.
 */
package app.media

import movies.id.TraktId

data class TraktRating(
    val id: TraktId,
    val rating: Int
)
