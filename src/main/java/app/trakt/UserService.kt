package app.trakt

import app.auth.TraktApiService
import app.model.TraktUser
import oauth.OAuthToken

open class UserService(private val traktApiService: TraktApiService) {

    /**
     * Any exception from fetchByName comes back as a failure result rather than being thrown; an
     * unknown user (Trakt's 404) is a success holding null.
     */
    open suspend fun getUser(username: String, accessToken: OAuthToken? = null): Result<TraktUser?> {
        return try {
            val user = traktApiService.fetchByName(username, accessToken) as TraktUser?
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
