/*
 * Turns a JSON array of scored search hits into TextSearchResults. Each element's type picks which
 * sibling objects are bound through the parser's codec: movie, show, show plus episode, person or
 * list. Its score is narrowed from double to float. Person hits whose slug contains a UUID and
 * list hits that bind to null are skipped, and unknown types are ignored without a report, so the
 * result can be shorter than the input.
 */
package app.trakt.adapters

import app.media.TextSearchResults
import app.model.Episode
import app.model.Person
import app.model.RatedItem
import app.model.CustomList
import app.model.Show
import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import java.util.UUID

class RatedItemsParser : JsonDeserializer<TextSearchResults>() {
    /**
     * Tries every suffix of s as a UUID and stops at the first one that parses. Example: for "abc"
     * it tries "abc", "bc" and "c" and returns false; an empty string tries nothing and returns
     * false. Each failed try costs an exception, so the work grows with the slug length.
     */
    private fun containsUuid(s: String): Boolean {
        for (i in s.indices) {
            try {
                UUID.fromString(s.substring(i))
                return true
            } catch (e: IllegalArgumentException) {
                // ignore
            }
        }

        return false
    }

    override fun deserialize(parser: JsonParser, context: DeserializationContext): TextSearchResults {
        val rootNode: JsonNode = context.readTree(parser)

        val list = ArrayList<RatedItem>(rootNode.size())

        for (node in rootNode) {
            val type: String? = node.get("type").asText()

            when (type) {
                "movie" -> {
                    val title: TitleDetails = node.get("movie")
                        .traverse(parser.codec)
                        .readValueAs<TitleDetails>(TitleDetails::class.java)
                    // The score is read as a double and narrowed to float; a missing score key
                    // throws.
                    val recordedAt: Float = node.get("score").asDouble().toFloat()

                    list.add(RatedItem.Movie(title, recordedAt))
                }

                "show" -> {
                    val show: Show = node.get("show")
                        .traverse(parser.codec)
                        .readValueAs<Show>(Show::class.java)
                    val recordedAt: Float = node.get("score").asDouble().toFloat()

                    list.add(RatedItem.Show(show, recordedAt))
                }

                "episode" -> {
                    val show: Show = node.get("show")
                        .traverse(parser.codec)
                        .readValueAs<Show>(Show::class.java)
                    val episode: Episode = node.get("episode")
                        .traverse(parser.codec)
                        .readValueAs<Episode>(Episode::class.java)
                    val recordedAt: Float = node.get("score").asDouble().toFloat()

                    list.add(RatedItem.Episode(show, episode, recordedAt))
                }

                "person" -> {
                    // The slug is checked before binding, so skipped persons are never
                    // deserialized.
                    val slug = node.get("person").get("ids").get("slug").asText()
                    if (containsUuid(slug)) continue

                    val person: Person = node.get("person")
                        .traverse(parser.codec)
                        .readValueAs<Person>(Person::class.java)
                    val score: Float = node.get("score").asDouble().toFloat()

                    list.add(RatedItem.Person(person, score))
                }

                "list" -> {
                    // A null binding is dropped below; PersonalListParser returns null for
                    // non-personal lists.
                    val customList: CustomList? = node.get("list")
                        .traverse(parser.codec)
                        .readValueAs<CustomList>(CustomList::class.java)
                    val recordedAt: Float = node.get("score").asDouble().toFloat()

                    if (customList != null) list.add(RatedItem.ListItem(customList, recordedAt))
                }

                else -> {}
            }
        }

        return TextSearchResults(list)
    }
}
