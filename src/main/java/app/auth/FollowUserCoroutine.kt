/*
 * Sends a POST to users/{username}/follow, using the token's access string after "Bearer " as the
 * header.
 */
package app.auth

import app.media.FollowStatus
import oauth.OAuthToken as TraktAccessToken
import retrofit2.Response

/**
 * Calls followUser for the given username. The raw Response is returned, so callers must check its
 * status.
 */
suspend fun TraktApiService.followUserCoroutine(username: String, token: TraktAccessToken): Response<FollowStatus> {
        return service.followUser(username, "Bearer " + token.accessToken)
}
