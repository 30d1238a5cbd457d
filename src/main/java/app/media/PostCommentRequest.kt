/*
 * Carries a comment's subject, its Markdown text and whether it is flagged as a spoiler.
 */
package app.media

import app.trakt2.MediaIdentifier

data class PostCommentRequest(
    val commentSubject: MediaIdentifier,
    val commentMarkdown: String,
    val isSpoiler: Boolean,
)
