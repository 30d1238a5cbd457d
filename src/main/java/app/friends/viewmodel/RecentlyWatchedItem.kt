/*
 * A single watch-history row: the title, when it was watched, optional poster URL builders and an
 * optional rating, plus two alias names.
 */
package app.friends.viewmodel

import app.model.TitleDetails
import java.time.ZonedDateTime

typealias PosterUrlBuilder = app.image.AltUrlBuilder
typealias MovieHistoryItem = RecentlyWatchedItem

data class RecentlyWatchedItem(
    val movie: TitleDetails,
    val watchedAt: ZonedDateTime,
    val posterUrlBuilders: List<PosterUrlBuilder?>?,
    val rating: Int?
)
