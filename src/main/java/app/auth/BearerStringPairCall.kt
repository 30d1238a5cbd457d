/*
 * Calls unlikeList for the list identified by both username and listId, authorized by a Bearer
 * header from the token.
 */
package app.auth

import oauth.OAuthToken
import retrofit2.HttpException

class BearerStringPairCall(
    private val apiService: TraktApiService,
    private val username: String,
    private val listId: String,
    private val token: OAuthToken
) {

    suspend operator fun invoke() {
        val response = apiService.service.unlikeList(
            username = username,
            listId = listId,
            bearer = "Bearer ${token.accessToken}"
        )

        // Non-2xx statuses throw HttpException.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }
}
