/*
 * Holds the Jackson reply models for the Trakt calls. Delegating creators bind a bare JSON array
 * straight onto a wrapper's list. Property creators read named fields and, where annotated, skip
 * unknown ones. ListEntry uses its own deserializer to accept a list either wrapped or bare.
 * SearchHit keeps every optional field and picks one by its type text.
 */
package app.auth

import app.model.CustomList
import app.model.Episode
import app.model.Person
import app.model.SearchResult
import app.model.Show
import app.model.TitleDetails
import app.model.TraktUser
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.time.ZonedDateTime

/**
 * A Trakt reply that is a bare JSON array; each element is read by the deserializer registered
 * for T in TraktClientHolder.
 */
class Items<T> @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(val items: List<T>)

/** A search reply: a bare array of hits. */
class SearchResults @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(val results: List<SearchHit>)

/** One search hit: its type names the field that holds the item, which an episode's show goes with. */
@JsonIgnoreProperties(ignoreUnknown = true)
class SearchHit @JsonCreator constructor(
    @JsonProperty("type") val type: String,
    @JsonProperty("score") val score: Float?,
    @JsonProperty("movie") private val movie: TitleDetails?,
    @JsonProperty("show") private val show: Show?,
    @JsonProperty("episode") private val episode: Episode?,
    @JsonProperty("person") private val person: Person?,
    @JsonProperty("list") private val list: CustomList?,
) {
    /**
     * Returns the field that type names. An unknown type, or a hit whose named field is absent,
     * gives null. For example, type "show" returns show even when episode is also set.
     */
    val value: Any?
        get() = when (type) {
            "movie" -> movie
            "show" -> show
            "episode" -> episode
            "person" -> person
            "list" -> list
            else -> null
        }

    /**
     * Another name for value, with the same null cases.
     */
    val item: Any? get() = value

    /**
     * Non-null only when value is a TitleDetails, as a movie hit's value is; every other case
     * gives null.
     */
    val posterPath: String? get() = (value as? TitleDetails)?.posterPath

    /**
     * Checks both the type text and the fields that type needs, so a hit with missing data gives
     * null instead of throwing. An episode also needs its show, and a missing score becomes 0. For
     * example, type "episode" with episode set but show null yields null.
     */
    fun toSearchResult(): SearchResult? = when {
        movie != null && type == "movie" -> SearchResult.Movie(movie, score ?: 0f)
        episode != null && show != null && type == "episode" -> SearchResult.Episode(show, episode, score ?: 0f)
        show != null && type == "show" -> SearchResult.Show(show, score ?: 0f)
        person != null && type == "person" -> SearchResult.Person(person, score ?: 0f)
        list != null && type == "list" -> SearchResult.CustomList(list, score ?: 0f)
        else -> null
    }
}

/** people/{id}/movies and people/{id}/shows: the person's roles, each with its movie or show. */
@JsonIgnoreProperties(ignoreUnknown = true)
class PersonCredits @JsonCreator constructor(@JsonProperty("cast") val cast: List<Role>?) {
    /**
     * Unknown role fields are skipped. Both movie and show are nullable, so one class reads both
     * the movie credits and the show credits.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Role @JsonCreator constructor(@JsonProperty("movie") val movie: TitleDetails?, @JsonProperty("show") val show: Show?)
}

/** A reply of lists where each element wraps its list, as in users/{id}/lists. */
/** users/settings: the signed-in user comes under "user". */
class UserSettings @JsonCreator constructor(@JsonProperty("user") val user: TraktUser)

/** A list in a reply of lists: liked lists wrap it under "list", a user's own lists come bare. */
@JsonDeserialize(using = ListEntryDeserializer::class)
class ListEntry(val list: CustomList)

private class ListEntryDeserializer : JsonDeserializer<ListEntry>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): ListEntry {
        // Reads the whole element into a tree first, so it can be inspected before deciding what
        // to bind.
        val node = parser.codec.readTree<JsonNode>(parser)
        // If the element has a "list" field, that inner object is bound to CustomList; otherwise
        // the element itself is. For example, {"list":{...}} binds the inner object, while a bare
        // list object binds whole.
        return ListEntry((node.get("list") ?: node).traverse(parser.codec).readValueAs(CustomList::class.java))
    }
}

/** A page of results; the reply is a bare array. */
class ResultsPage<T> @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(val results: List<T>)

/** One of Trakt's genres. */
class GenreEntry @JsonCreator constructor(@JsonProperty("name") val name: String, @JsonProperty("slug") val slug: String)

/** A title's numbers on Trakt. */
class TraktStats @JsonCreator constructor(
    @JsonProperty("watchers") val watchers: Int,
    @JsonProperty("plays") val plays: Int,
    @JsonProperty("collectors") val collectors: Int,
    @JsonProperty("comments") val comments: Int,
)

/** A title's average rating and its number of votes. */
class TraktRatings @JsonCreator constructor(@JsonProperty("rating") val rating: Double, @JsonProperty("votes") val votes: Int)

/** The user's rating of a movie, from their rated movies. */
class MovieRatingResponse @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(val ratings: List<Map<String, Any?>>)

/** What adding items to a list did: counts by kind, as Trakt answers. */
class AddListItemsResponse @JsonCreator constructor(@JsonProperty("added") val added: Map<String, Int>)

/** What adding items to the watchlist did: counts by kind, as Trakt answers. */
class AddWatchlistResponse @JsonCreator constructor(@JsonProperty("added") val added: Map<String, Int>)

/** One entry of a user's watch history; only its time is read. */
@JsonIgnoreProperties(ignoreUnknown = true)
class HistoryEntry @JsonCreator constructor(@JsonProperty("watched_at") private val watchedAtText: String?) {
    /**
     * Parsed again on every read. Null text gives null, and text that ZonedDateTime.parse cannot
     * read throws DateTimeParseException.
     */
    val watchedAt: ZonedDateTime? get() = watchedAtText?.let(ZonedDateTime::parse)
}
