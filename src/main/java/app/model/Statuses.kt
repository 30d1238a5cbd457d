/*
 * Three-state flags in which UNKNOWN is kept apart from the negative answer.
 */
package app.model

enum class SeenStatus { SEEN, NOT_SEEN, UNKNOWN }

enum class WatchlistStatus { IN_WATCHLIST, NOT_IN_WATCHLIST, UNKNOWN }

enum class HiddenStatus { HIDDEN, NOT_HIDDEN, UNKNOWN }
