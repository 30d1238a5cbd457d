package app.model

/**
 * Null when the first air date is unknown, so callers must handle a missing year.
 */
fun Season.releaseYear(): Int? = firstAiredDate?.year
