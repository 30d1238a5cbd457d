/*
 * Calls addHistoryShows with the given show keys in a ShowListRequest, authorized by a Bearer
 * header from the token.
 */
package app.auth

import movies.id.MovieKey
import oauth.OAuthToken
import retrofit2.HttpException

class BearerListCall(
    private val apiService: TraktApiService,
    private val shows: List<MovieKey>,
    private val token: OAuthToken
) {

    suspend operator fun invoke() {
        val response = apiService.service.addHistoryShows(
            request = ShowListRequest(shows),
            bearer = "Bearer ${token.accessToken}"
        )

        // Non-2xx responses surface to the caller as HttpException.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }
}
