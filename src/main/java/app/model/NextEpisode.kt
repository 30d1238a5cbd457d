package app.model

import java.io.Serializable
import movies.id.EpisodeTraktId

/** An episode named by its id, season and number, such as the next one to watch. */
data class NextEpisode(val traktId: EpisodeTraktId, val season: Int, val number: Int) : Serializable
