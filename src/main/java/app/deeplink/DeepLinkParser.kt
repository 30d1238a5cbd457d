/*
 * Maps a link to a deep link type by host, then path segments; null means unrecognized.
 */
package app.deeplink

import android.net.Uri

object DeepLinkParser {
fun parseType(uri: Uri): DeepLinkType? {
  when (uri.host) {
    "www.imdb.com", "m.imdb.com" -> {
      //   WEB:  www.imdb.com/title/tt0929471
      // MOBILE: m.imdb.com/title/tt0082971/videogallery/
      return DeepLinkType.IMDB
    }
  }

  // Exactly two segments; deeper movie paths fall through to the later checks.
  if (uri.pathSegments.size == 2 && uri.pathSegments[0] == "movies") {
    //   WEB:  https://trakt.tv/movies/widows-2018
    return DeepLinkType.TRAKT_MOVIE
  }

  if (uri.pathSegments.size == 2 && uri.pathSegments[0] == "shows") {
    //   WEB:  https://trakt.tv/shows/seinfeld
    return DeepLinkType.TRAKT_SHOW
  }

  // Index 5 exists: season at index 3, episode at 5, as in the example.
  if (uri.pathSegments.getOrNull(5) != null) {
    //   WEB:  https://trakt.tv/shows/larry-david/seasons/2/episodes/2
    val seasonNumber = uri.pathSegments[3].toIntOrNull()
    val episodeNumber = uri.pathSegments[5].toIntOrNull()

    if (seasonNumber != null && episodeNumber != null) {
      return DeepLinkType.TRAKT_EPISODE
    }

    // Non-numeric numbers end here, skipping the season check.
    return null
  }

  // Four or five segments; season must be numeric.
  if (uri.pathSegments.getOrNull(3) != null) {
    //   WEB:  https://trakt.tv/shows/larry-david/seasons/2
    val seasonNumber = uri.pathSegments[3].toIntOrNull()

    if (seasonNumber != null) {
      return DeepLinkType.TRAKT_SEASON
    }
  }

  return null
}
}
