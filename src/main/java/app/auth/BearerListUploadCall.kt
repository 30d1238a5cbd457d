/*
 * Calls addWatchlistEntries with the keys in an ItemListRequest, authorized by a Bearer header
 * from the token.
 */
package app.auth

import app.media.ItemListRequest
import movies.id.MovieKey
import oauth.OAuthToken
import retrofit2.HttpException

class BearerListUploadCall(
    private val apiService: TraktApiService,
    private val items: List<MovieKey>,
    private val token: OAuthToken
) {

    suspend operator fun invoke() {
        val response = apiService.service.addWatchlistEntries(
            request = ItemListRequest(items),
            bearer = "Bearer ${token.accessToken}"
        )

        // Unlike the variants that return the raw Response, a non-2xx status here becomes an
        // HttpException.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }
}
