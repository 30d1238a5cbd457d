/*
 * Forwards a prebuilt MovieHistoryRequest to addHistoryMovies with the token's Bearer header and
 * returns the raw Response without checking its status.
 */
package app.auth

import app.media.MovieHistoryRequest
import oauth.OAuthToken
import retrofit2.Response

class BearerRequestCall(
    private val apiService: TraktApiService,
    private val request: MovieHistoryRequest,
    private val token: OAuthToken
) {

    suspend operator fun invoke(): Response<AddHistoryResponse> {
        return apiService.service.addHistoryMovies(
            request = request,
            bearer = "Bearer ${token.accessToken}"
        )
    }
}
