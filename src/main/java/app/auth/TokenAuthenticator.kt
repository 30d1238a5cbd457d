package app.auth

import app.media.RefreshRequest
import oauth.OAuthToken
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Before OkHttp first calls authenticate, all four lateinit properties must be set, or reading
 * them throws.
 */
class TokenAuthenticator : Authenticator {
    lateinit var apiService: TraktService
    lateinit var saveAccessToken: (OAuthToken) -> Unit
    lateinit var getAccessToken: () -> OAuthToken?
    lateinit var handleUnsuccessfulTokenRefresh: () -> Unit


    override fun authenticate(route: Route?, response: Response): Request? {

        val authorization = response.request().header("Authorization")
        // A request with no Bearer header yields null, so OkHttp stops retrying.
        if (authorization?.startsWith("Bearer") != true)
            return null

        // One refresh runs at a time; requests waiting on the lock then find the new token and
        // take the retry branch.
        synchronized(this) {
            val currentToken = getAccessToken() ?: return null

            // The token was already replaced by another request; retry with the current one.
            if (authorization != "Bearer ${currentToken.accessToken}") {
                return response.request().newBuilder()
                    .header("Authorization", "Bearer ${currentToken.accessToken}")
                    .build()
            }
            val refreshRequest = RefreshRequest(refreshToken = currentToken.refreshToken)
            // execute() blocks while the lock is held; a null body, as when the refresh response
            // fails, stops the retry.
            val newToken = apiService.requestToken(refreshRequest).execute().body() ?: run {
                handleUnsuccessfulTokenRefresh()
                return null
            }

            // Saved first, so later callers compare against the new token.
            saveAccessToken(newToken)
            return response.request().newBuilder()
                .header("Authorization", "Bearer ${newToken.accessToken}")
                .build()
        }
    }
}
