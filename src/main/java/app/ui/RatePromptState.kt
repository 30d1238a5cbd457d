package app.ui

import java.time.LocalDate
import java.util.TreeSet

/**
 * The days the app was launched on, in order, that the rate prompt decides from.
 */
data class RatePromptState(val dates: TreeSet<LocalDate>)
