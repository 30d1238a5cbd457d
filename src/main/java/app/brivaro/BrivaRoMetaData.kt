/*
 * Holds a slug and a user slug together as one immutable value.
 */
package app.brivaro

data class BrivaRoMetaData(
    val slug: String,
    val userSlug: String
)
