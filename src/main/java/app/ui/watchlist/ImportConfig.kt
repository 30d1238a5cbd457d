package app.ui.watchlist

import java.io.Serializable

/**
 * What the watchlist tab hands the IMDb list import: nothing beyond that it opened it.
 */
class ImportConfig : Serializable
