/*
 * Calls unfollowUser for the given user id with a Bearer header from the token, throwing
 * HttpException on any non-2xx status.
 */
package app.auth

import oauth.OAuthToken
import retrofit2.HttpException

class BearerStringCall(
    private val apiService: TraktApiService,
    private val userId: String,
    private val token: OAuthToken
) {

    suspend operator fun invoke() {
        val response = apiService.service.unfollowUser(
            id = userId,
            bearer = "Bearer ${token.accessToken}"
        )

        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }
}
