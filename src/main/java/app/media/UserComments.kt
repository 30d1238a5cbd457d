/*
 * Inline wrapper that gives a list of user comments its own type.
 */
package app.media

@JvmInline
value class UserComments(
    val comments: List<TraktUserComment>
)
