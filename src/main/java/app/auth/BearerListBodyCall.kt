/*
 * Calls removeRatings for all given TraktIds in one ItemListRequest, sending the token's access
 * token as a Bearer header.
 */
package app.auth

import app.media.ItemListRequest
import movies.id.TraktId
import oauth.OAuthToken
import retrofit2.HttpException

class BearerListBodyCall(
    private val apiService: TraktApiService,
    private val items: List<TraktId>,
    private val token: OAuthToken
) {

    suspend operator fun invoke() {
        val response = apiService.service.removeRatings(
            request = ItemListRequest(items),
            bearer = "Bearer ${token.accessToken}"
        )

        // Failure is reported only by HttpException; success just returns.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }
}
