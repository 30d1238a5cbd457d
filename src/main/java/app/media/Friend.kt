/*
 * Inline wrapper that marks a single user as a friend.
 */
package app.media

import app.model.TraktUser

@JvmInline
value class Friend(
    val user: TraktUser
)
