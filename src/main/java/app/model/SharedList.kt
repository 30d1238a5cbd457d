/*
 * A shared list with its members and admins; lists are equal when their ids match.
 */
package app.model

import java.io.Serializable
import java.time.ZonedDateTime
import movies.id.ItemRef
import movies.id.NetflixMovieId

class SharedList(
    val id: String,
    val name: String,
    private val createdOn: ZonedDateTime?,
    val conversationId: String,
    val members: List<NetflixMovieId>,
    val admins: List<NetflixMovieId>,
) : Serializable {

    data class Item(
        val movieId: ItemRef,
        val addedBy: NetflixMovieId,
        val addedOn: ZonedDateTime?,
    ) : Serializable

    /**
     * Only id counts, matching hashCode, so a renamed copy with the same id replaces the old one
     * in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        other as SharedList
        return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()
}
