package app.trakt

import app.auth.TraktApiService
import oauth.OAuthToken

open class UserService(private val traktApiService: TraktApiService) {

    /**
     * Any exception from fetchUser comes back as a failure result rather than being thrown.
     */
    open suspend fun getUser(username: String, accessToken: OAuthToken? = null): Result<User> {
        return try {
            val user = traktApiService.fetchUser(username, accessToken)
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
