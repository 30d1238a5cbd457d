package app.model

import movies.id.TraktId

/** A movie, show, episode or other title that Trakt knows by its id. */
interface Medium {
    val traktId: TraktId
}
