package app.model

/**
 * Null when b() is null, so callers must handle a missing year.
 */
fun Season.releaseYear(): Int? = b()?.year
