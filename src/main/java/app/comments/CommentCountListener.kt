/*
 * One-method callback that carries the latest comment count to whatever hosts the comments list.
 */
package app.comments

/** The host of a CommentsFragment: it hears the number of comments each time the list learns it. */
interface CommentCountListener {
    fun onCommentCountChanged(count: Int)
}
