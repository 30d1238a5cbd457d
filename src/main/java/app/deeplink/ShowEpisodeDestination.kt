/*
 * Destination holding both a show and an episode to open.
 */
package app.deeplink

import app.model.Episode
import app.model.Show

class ShowEpisodeDestination(
    val show: Show,
    val episode: Episode
) : Destination
