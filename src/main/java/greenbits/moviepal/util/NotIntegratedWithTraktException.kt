package greenbits.moviepal.util

/** The user hasn't connected a Trakt account, so a Trakt call can't be made. */
class NotIntegratedWithTraktException : Exception("Not integrated with Trakt")
