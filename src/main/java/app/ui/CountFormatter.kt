/*
 * Abbreviates large counts for display.
 */
package app.ui

import java.util.Locale

/**
 * A count as a list shows it: whole up to 999, then in thousands ("12.3k") or millions ("4.5M").
 */
class CountFormatter {
    fun format(count: Int): String = when {
        count < 1_000 -> count.toString()
        // For example, 12345 becomes 12.345, printed as "12.3k" with the default locale's decimal
        // separator.
        count < 1_000_000 -> String.format(Locale.getDefault(), "%.1fk", count / 1_000.0)
        else -> String.format(Locale.getDefault(), "%.1fM", count / 1_000_000.0)
    }
}
