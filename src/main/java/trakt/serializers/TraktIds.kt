/*
 * Two helpers shared by the serializers: kind() chooses an id's array key, and writeTraktIds
 * writes the nested ids object into an object the caller has already opened.
 */
package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import movies.id.CustomListKey
import movies.id.EpisodeTraktId
import movies.id.MovieKey
import movies.id.SeasonKey
import movies.id.ShowKey
import movies.id.TraktId

/** The key of the Trakt body array that holds an item of this kind: movies, shows (a show carries a MovieKey), seasons, episodes or lists. */
internal fun TraktId.kind(): String = when (this) {
    is ShowKey, is MovieKey -> "shows"
    is SeasonKey -> "seasons"
    is EpisodeTraktId -> "episodes"
    is CustomListKey -> "lists"
    else -> "movies"
}

/** Writes {"ids": {"trakt": id}}. */
internal fun JsonGenerator.writeTraktIds(id: Int) {
    // Only the inner object is opened and closed here, so the caller must already be inside an
    // open object and must close it itself.
    writeObjectFieldStart("ids")
    writeNumberField("trakt", id)
    writeEndObject()
}
