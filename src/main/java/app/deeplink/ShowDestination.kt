/*
 * Destination that carries the show a deep link resolved to.
 */
package app.deeplink

import app.model.Show

class ShowDestination(val show: Show) : Destination
