package app.model

/** The kinds of item a list or comment can be about. */
enum class MediaType { MOVIE, SHOW, SEASON, EPISODE, CUSTOM_LIST }
