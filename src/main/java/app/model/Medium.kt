/*
 * Common supertype, Serializable so titles can travel in Intent extras and Bundles.
 */
package app.model

import java.io.Serializable
import movies.id.TraktId

/** A movie, show, episode or other title that Trakt knows by its id. */
interface Medium : Serializable {
    val traktId: TraktId
}
