package trakt.serializers

import com.fasterxml.jackson.core.JsonGenerator
import movies.id.CustomListKey
import movies.id.EpisodeTraktId
import movies.id.SeasonKey
import movies.id.ShowKey
import movies.id.TraktId

/** The key of the Trakt body array that holds an item of this kind: movies, shows, seasons, episodes or lists. */
internal fun TraktId.kind(): String = when (this) {
    is ShowKey -> "shows"
    is SeasonKey -> "seasons"
    is EpisodeTraktId -> "episodes"
    is CustomListKey -> "lists"
    else -> "movies"
}

/** Writes {"ids": {"trakt": id}}. */
internal fun JsonGenerator.writeTraktIds(id: Int) {
    writeObjectFieldStart("ids")
    writeNumberField("trakt", id)
    writeEndObject()
}
