/*
 * Inline wrapper that marks a single user as a follower.
 */
package app.media

import app.model.TraktUser

@JvmInline
value class Follower(
    val user: TraktUser
)
