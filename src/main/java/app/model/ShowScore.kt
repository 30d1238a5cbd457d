package app.model

import java.io.Serializable

/** A show found by a search, with its relevance score. */
data class ShowScore(val show: Show, val score: Float) : Serializable
