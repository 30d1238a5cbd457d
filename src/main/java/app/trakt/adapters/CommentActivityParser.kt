/*
 * Converts a JSON array of comment activity into UserComments, a list of subject and comment
 * pairs. For each element the comment object is bound to Comment through the parser's codec. The
 * element's type string then picks how parseCommentSubject builds a MediaIdentifier from the
 * sibling show, episode, season, list or movie objects. Elements with an unrecognized type are
 * reported to crashReporter and dropped, so the result can be shorter than the input array.
 */
package app.trakt.adapters

import app.media.UserComments
import app.lorlavo.support.CrashReporter
import app.trakt2.Comment
import movies.id.CustomListKey
import movies.id.EpisodeTraktId
import app.trakt2.MediaIdentifier
import movies.id.MovieKey
import movies.id.SeasonKey
import movies.id.ShowKey
import app.model.CustomList.Privacy
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class CommentActivityParser(
    private val crashReporter: CrashReporter,
) : JsonDeserializer<UserComments>() {
    /**
     * Maps an element to the identifier of the thing commented on. Ids are read with asInt, so a
     * non-numeric id becomes 0, while any missing key in a chain throws. Returns null only for a
     * type with no branch.
     */
    private fun parseCommentSubject(
        node: JsonNode,
        type: String,
    ): MediaIdentifier? = when (type) {
        "episode" -> {
            // Episode subjects need both the episode and the show objects; season and number come
            // from the episode object.
            val episodeTraktId = node
                .get("episode")
                .get("ids")
                .get("trakt")
                .asInt()

            val showTraktId = node
                .get("show")
                .get("ids")
                .get("trakt")
                .asInt()

            val season = node
                .get("episode")
                .get("season")
                .asInt()

            val episode = node
                .get("episode")
                .get("number")
                .asInt()

            MediaIdentifier.Episode(
                showId = MovieKey(showTraktId),
                traktId = EpisodeTraktId(episodeTraktId),
                seasonNumber = season,
                episodeNumber = episode,
            )
        }
        "season" -> {
            val seasonTraktId = node
                .get("season")
                .get("ids")
                .get("trakt")
                .asInt()

            val showTraktId = node
                .get("show")
                .get("ids")
                .get("trakt")
                .asInt()

            val season = node
                .get("season")
                .get("number")
                .asInt()

            MediaIdentifier.Season(
                traktId = SeasonKey(seasonTraktId),
                showId = MovieKey(showTraktId),
                seasonNumber = season,
            )
        }
        "list" -> {
            // A list is identified by its owner's slug, its own slug and its numeric id; the
            // privacy text is converted by Privacy.fromValue.
            val userSlug = node
                .get("list")
                .get("user")
                .get("ids")
                .get("slug")
                .asText()
            val listSlug = node
                .get("list")
                .get("ids")
                .get("slug")
                .asText()
            val listTraktId = node
                .get("list")
                .get("ids")
                .get("trakt")
                .asInt()
            val listPrivacy = node
                .get("list")
                .get("privacy")
                .asText()

            MediaIdentifier.CustomList(
                traktId = CustomListKey(listTraktId),
                userSlug = userSlug,
                listSlug = listSlug,
                privacy = Privacy.fromValue(listPrivacy),
            )
        }
        "show" -> {
            val traktId = node.get("show").get("ids").get("trakt").asInt()
            MediaIdentifier.Show(ShowKey(traktId))
        }
        "movie" -> {
            val traktId = node
                .get("movie")
                .get("ids")
                .get("trakt")
                .asInt()

            MediaIdentifier.Movie(MovieKey(traktId))
        }
        else -> {
            // An unknown type is reported, not thrown, and the null return makes deserialize drop
            // the element.
            crashReporter.report(RuntimeException("Unhandled comment subject \"$type\""))
            null
        }
    }

    override fun deserialize(parser: JsonParser, context: DeserializationContext): UserComments {
        val rootNode: JsonNode = context.readTree(parser)

        val list = ArrayList<Pair<MediaIdentifier, Comment>>(rootNode.size())

        for (node in rootNode) {
            // Bound before the type is checked, so a malformed comment throws even when its
            // subject type would have been dropped.
            val comment = node
                .get("comment")
                .traverse(parser.codec)
                .readValueAs<Comment>(Comment::class.java)

            // A missing type key makes this throw; a JSON null becomes the text "null" and falls
            // into the unknown branch.
            val type = node["type"].asText()

            val itemId: MediaIdentifier? = parseCommentSubject(node, type)

            if (itemId != null) {
                list.add(itemId to comment)
            }
        }

        return UserComments(list)
    }
}
