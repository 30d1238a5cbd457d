/*
 * One row of the upcoming list, either a movie or an episode with its show, each having a release
 * date and an optional poster. The adapter chooses binding, navigation and menu entries by
 * subclass.
 */
package trakt.sync

import app.image.AltUrlBuilder
import app.model.Show
import app.model.TitleDetails
import java.time.ZonedDateTime

sealed class UpcomingItem {

    abstract val releaseDate: ZonedDateTime
    abstract val poster: AltUrlBuilder?

    data class Movie(
        val movie: TitleDetails,
        override val releaseDate: ZonedDateTime,
        override val poster: AltUrlBuilder?,
    ) : UpcomingItem()

    data class Episode(
        val episode: app.model.Episode,
        val show: Show,
        override val releaseDate: ZonedDateTime,
        override val poster: AltUrlBuilder?,
    ) : UpcomingItem()
}
