package app.auth

import app.media.Follower
import oauth.OAuthToken as TraktAccessToken
import retrofit2.Response

/**
 * Despite the name, this calls followUser for the given username. The raw Response is returned, so
 * callers must check its status.
 */
suspend fun TraktApiService.getRatingsCoroutine(username: String, token: TraktAccessToken): Response<Follower> {
        return service().followUser(username, "Bearer " + token.accessToken)
}
