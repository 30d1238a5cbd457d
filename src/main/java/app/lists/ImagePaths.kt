/*
 * Gives three image URL types from other packages local names; the aliases add no behaviour.
 */
package app.lists

/** The picture addresses a search entry carries: posters, episode stills and profile pictures. */
typealias PosterPath = app.image.AltUrlBuilder
typealias StillPath = app.url.StillUrlBuilder
typealias PersonPath = app.image.profile.ImagePath
