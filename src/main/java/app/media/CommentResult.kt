package app.media

import app.trakt2.Comment

/** The comment a call returned, if any. */
data class CommentResult(val comment: Comment?)
