/*
 * Describes a user account. Equality and hashing use only slug, so users whose other fields differ
 * still match when their slugs agree.
 */
package app.model

import java.io.Serializable

class TraktUser(
    val username: String,
    val isPrivate: Boolean,
    val name: String?,
    val slug: String,
    val avatarUrl: String?
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (other !is TraktUser) return false
        return slug == other.slug
    }

    override fun hashCode(): Int {
        return slug.hashCode()
    }

    /**
     * A null name gives an empty string, not the username.
     */
    override fun toString(): String {
        return name ?: ""
    }

}
