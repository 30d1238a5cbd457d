/*
 * Merges a user's comments into a movie's comments; with no user slug the movie list returns
 * unchanged.
 */
package app.trakt2

class CommentMerger {
  fun merge(userSlug: String?, userComments: List<Comment>, movieComments: List<Comment>): List<Comment> {
    if (userSlug == null) return movieComments

    return buildList {
      // comments from the user
      addAll(userComments.filterNot { userComment -> movieComments.map { it.id }.contains(userComment.id) })

      // comments for the movie, excluding user's old
      val userCommentIds = userComments.map { it.id }.toSet()
      // Example: user ids [5], movie ids [5 and 7 by user, 8] yields [5, 8].
      addAll(
        movieComments.filterNot { movieComment ->
          movieComment.userSlug == userSlug && !userCommentIds.contains(movieComment.id)
        }
      )
    }
  }
}
