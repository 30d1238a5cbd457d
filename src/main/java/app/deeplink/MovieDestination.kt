/*
 * Destination that carries the movie details a deep link resolved to.
 */
package app.deeplink

import app.model.TitleDetails

class MovieDestination(val movie: TitleDetails) : Destination
