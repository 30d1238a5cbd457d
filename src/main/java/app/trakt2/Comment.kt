/*
 * Holds one serializable comment record whose identity, for equality and hashing, is its id alone.
 */
package app.trakt2

import java.io.Serializable
import java.time.ZonedDateTime

data class Comment(
    val id: Int,
    val commentMarkdown: String,
    val commentHtml: String,
    val rating: Int?,
    val userSlug: String,
    val updatedAt: ZonedDateTime,
    val isSpoiler: Boolean,
    val numLikes: Int,
) : Serializable {
    /**
     * Copies with the same id but edited text or likes compare equal.
     */
    override fun equals(other: Any?): Boolean = other is Comment && id == other.id

    override fun hashCode(): Int = id
}
