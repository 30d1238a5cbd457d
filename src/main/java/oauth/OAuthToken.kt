/*
 * A serializable OAuth token whose toString returns only the access token, not the other fields.
 */
package oauth

import java.io.Serializable

data class OAuthToken(
    val accessToken: String,
    val tokenType: String,
    val expiresIn: Int,
    val refreshToken: String,
    val scope: String,
    val createdAt: Int
) : Serializable {

    override fun toString(): String {
        return accessToken
    }

}
