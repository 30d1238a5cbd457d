package app.auth

import oauth.OAuthToken as TraktAccessToken
import retrofit2.HttpException

/**
 * Despite the name, this sends deleteCheckIn. A non-2xx reply throws HttpException.
 */
suspend fun TraktApiService.fetchUserCoroutine(token: TraktAccessToken) {
    val response = service.deleteCheckIn("Bearer " + token.accessToken)
    if (!response.isSuccessful) {
        throw HttpException(response)
    }
}
