/*
 * Calls addWatchlistItems with the keys in a WatchlistItemsRequest and returns the raw Response;
 * this class never checks the status, so the caller must.
 */
package app.auth

import movies.id.MovieKey
import oauth.OAuthToken
import retrofit2.Response

class BearerListSendCall(
    private val apiService: TraktApiService,
    private val items: List<MovieKey>,
    private val token: OAuthToken
) {

    suspend operator fun invoke(): Response<AddWatchlistResponse> {
        return apiService.service.addWatchlistItems(
            request = WatchlistItemsRequest(items),
            bearer = "Bearer ${token.accessToken}"
        )
    }
}
