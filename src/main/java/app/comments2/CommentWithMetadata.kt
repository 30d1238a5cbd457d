/*
 * Pairs a comment with its author and like flag, all nullable.
 */
package app.comments2

import app.model.TraktUser
import app.trakt2.Comment

data class CommentWithMetadata(
    val comment: Comment?,
    val user: TraktUser?,
    val isLikedByCurrentUser: Boolean?
)
