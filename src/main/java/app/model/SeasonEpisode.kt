/*
 * Names one episode by show id, season number and episode number.
 */
package app.model

import java.io.Serializable
import movies.id.ShowId

data class SeasonEpisode(
    val id: ShowId,
    val season: Int,
    val episode: Int
) : Serializable
