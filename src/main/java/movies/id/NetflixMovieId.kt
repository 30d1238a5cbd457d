/*
 * Wraps a Netflix movie identifier string as a Serializable inline value.
 */
package movies.id

import java.io.Serializable

@JvmInline
value class NetflixMovieId(val value: String) : Serializable
