/*
 * Calls addHistoryEpisodes with a TraktShowHistory body pairing the show key with the Int-keyed
 * map passed as seasons, and returns the raw Response for the caller to check.
 */
package app.auth

import app.media.TraktShowHistory
import movies.id.MovieKey
import oauth.OAuthToken
import retrofit2.Response

class BearerMapCall(
    private val apiService: TraktApiService,
    private val key: MovieKey,
    private val episodes: Map<Int, List<MovieKey>>,
    private val token: OAuthToken
) {

    suspend operator fun invoke(): Response<AddHistoryResponse> {
        return apiService.service.addHistoryEpisodes(
            body = TraktShowHistory(show = key, seasons = episodes),
            bearer = "Bearer ${token.accessToken}"
        )
    }
}
