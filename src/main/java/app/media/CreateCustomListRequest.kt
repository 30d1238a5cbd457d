/*
 * Holds the name, description, privacy and display settings for creating a custom list.
 */
package app.media

data class CreateCustomListRequest(
    val listName: String,
    val description: String,
    val privacy: String,
    val displayNumbers: Boolean,
    val allowComments: Boolean
)
