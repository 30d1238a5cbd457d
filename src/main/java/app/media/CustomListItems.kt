/*
 * Inline wrapper that gives a list of custom list items its own type.
 */
package app.media

@JvmInline
value class CustomListItems(
    val items: List<CustomListItem>
)
