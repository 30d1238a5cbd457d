package app.deeplink

/** The kinds of link the app opens: Trakt movies, shows, seasons and episodes, and IMDb titles. */
enum class DeepLinkType { IMDB, TRAKT_MOVIE, TRAKT_SHOW, TRAKT_SEASON, TRAKT_EPISODE }
