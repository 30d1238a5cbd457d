package app.api

import app.media.WatchedHistory

/** Titles to mark watched, with when each was watched. */
data class SyncRequest(val watched: WatchedHistory)
