/*
 * Builds the Bearer header from the token's access string and turns a failed reply into a thrown
 * exception.
 */
package app.auth

import oauth.OAuthToken as TraktAccessToken
import retrofit2.HttpException

/**
 * Sends deleteCheckIn. A non-2xx reply throws HttpException.
 */
suspend fun TraktApiService.deleteCheckInCoroutine(token: TraktAccessToken) {
    val response = service.deleteCheckIn("Bearer " + token.accessToken)
    if (!response.isSuccessful) {
        throw HttpException(response)
    }
}
