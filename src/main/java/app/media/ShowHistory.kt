/*
 * Inline wrapper that gives a list of show history entries its own type.
 */
package app.media

/**
 * A list of HistoryTraktShow items
 */
@JvmInline
value class ShowHistory(
    val shows: List<HistoryTraktShow>
) {
    companion object {
        /**
         * Builds the wrapper in the same way as the constructor.
         */
        fun of(shows: List<HistoryTraktShow>) = ShowHistory(shows)
        fun validateShows(shows: List<HistoryTraktShow>) = shows
    }
}
