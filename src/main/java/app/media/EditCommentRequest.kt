/*
 * Holds the replacement markdown text and the spoiler flag for editing a comment.
 */
package app.media

data class EditCommentRequest(
    val commentMarkdown: String,
    val isSpoiler: Boolean
)
