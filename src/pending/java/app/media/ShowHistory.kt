package app.media

/**
 * A list of HistoryTraktShow items
 */
@JvmInline
value class ShowHistory(
    val shows: List<HistoryTraktShow>
)
