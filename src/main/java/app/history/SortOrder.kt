/*
 * Serializable so it can go in a Bundle; two orders are equal when both the field and the
 * direction match.
 */
package app.history

import java.io.Serializable

/**
 * How a list of movies or shows is ordered: by which field, and which way.
 */
data class SortOrder(val field: Field, val ascending: Boolean) : Serializable {
    enum class Field { TITLE, YEAR, RATING }
}
