package app.media

import app.model.SeenStatus

/**
 * Typed wrapper keeps episode seen status apart from the movie variant.
 */
@JvmInline
value class SeenEpisodeStatus(val seenStatus: SeenStatus)
