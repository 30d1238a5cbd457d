package app.items

/** An item of a custom list. */
object ListItem {
    /** The kinds of item a list holds. */
    enum class Type { MOVIE, SHOW, SEASON, EPISODE, CUSTOM_LIST }
}
