package app.model

import java.io.Serializable

/** A Trakt user's slug, the id in their profile's address. */
data class UserSlug(val slug: String) : Serializable
