/*
 * Builds a text key for a MediaIdentifier by writing each subtype's ids as a tagged string and
 * putting that string into one fixed template.
 */
package app.comment

import app.trakt2.MediaIdentifier

object CommentFormatter {
    fun format2(subject: MediaIdentifier): String {

        // Each subtype contributes only its own ids. A CustomList uses privacy and userSlug, while
        // an Episode with showId 5, season 2 and episode 3 gives "episode: 5/2/3".
        val s = when (subject) {
            is MediaIdentifier.Movie -> {
                "movie: ${subject.traktId}"
            }

            is MediaIdentifier.Show -> {
                "show: ${subject.traktId}"
            }

            is MediaIdentifier.Season -> {
                "season: ${subject.showId}/${subject.seasonNumber}"
            }

            is MediaIdentifier.Episode -> {
                "episode: ${subject.showId}/${subject.seasonNumber}/${subject.episodeNumber}"
            }

            is MediaIdentifier.CustomList -> {
                "list: ${subject.privacy}/${subject.userSlug}"
            }
        }

        // That episode ends up as "user_added_comment_for_episode: 5/2/3".
        return "user_added_comment_for_%s".format(s)

    }
}
