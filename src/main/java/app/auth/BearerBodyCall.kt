/*
 * Calls removeHiddenRecommendation with the single item wrapped in a one-element ItemListRequest,
 * authorized by a Bearer header built from the token's access token.
 */
package app.auth

import app.media.ItemListRequest
import movies.id.ItemRef
import oauth.OAuthToken
import retrofit2.HttpException

class BearerBodyCall(
    private val apiService: TraktApiService,
    private val itemRef: ItemRef,
    private val token: OAuthToken
) {

    suspend operator fun invoke() {
        val response = apiService.service.removeHiddenRecommendation(
            request = ItemListRequest(listOf(itemRef)),
            bearer = "Bearer ${token.accessToken}"
        )

        // A non-2xx status throws HttpException, because success returns nothing to check.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }
}
