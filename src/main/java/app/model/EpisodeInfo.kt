package app.model

/** The progress parser's name for a season's watched progress. */
typealias EpisodeInfo = SeasonWatchedProgress
