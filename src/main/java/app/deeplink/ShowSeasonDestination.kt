/*
 * Destination holding both a show and a season to open.
 */
package app.deeplink

import app.model.Season
import app.model.Show

class ShowSeasonDestination(
    val show: Show,
    val season: Season
) : Destination
