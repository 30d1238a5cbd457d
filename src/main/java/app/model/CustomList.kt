/*
 * Describes a user's custom list with its owner, counts, timestamps, and optional privacy and
 * type. Equality and hashing use only id, so two copies with different names or counts still match
 * in sets and maps.
 */
package app.model

import java.io.Serializable
import java.time.ZonedDateTime

data class CustomList(
    val id: Int,
    val slug: String,
    val name: String,
    val user: TraktUser,
    val description: String,
    val createdAt: ZonedDateTime,
    val updatedAt: ZonedDateTime,
    val itemCount: Int,
    val commentCount: Int,
    val allowsComments: Boolean,
    val privacy: Privacy?,
    val type: ListType?,
    val likes: Int,
) : Serializable {

    /**
     * A null or non-CustomList argument makes the safe cast yield null, which never equals the Int
     * id.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? CustomList)?.id == id
    }

    override fun hashCode(): Int {
        return id
    }

    enum class Privacy(val value: String) {
        PUBLIC("public"),
        FRIENDS("friends"),
        PRIVATE("private");

        companion object {
            /**
             * Maps a raw string such as "friends" to FRIENDS by exact, case-sensitive match; any
             * unmatched string gives null.
             */
            fun fromValue(privacy: String): Privacy? {
                return values().firstOrNull { it.value == privacy }
            }
        }
    }

    enum class ListType(val value: String) {
        PERSONAL("personal"),
        OFFICIAL("official"),
        WATCHLIST("watchlist"),
        RECOMMENDATIONS("recommendations");

        companion object {
            /**
             * Same exact-match lookup as Privacy: "watchlist" gives WATCHLIST, and anything else
             * unmatched gives null.
             */
            fun fromValue(type: String): ListType? {
                return values().firstOrNull { it.value == type }
            }
        }
    }

}
