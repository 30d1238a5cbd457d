package app.auth

import greenbits.moviepal.feature.integration.trakt.oauth.model.auth.TraktAccessToken
import retrofit2.HttpException

/**
 * Despite the name, this sends deleteCheckIn. A non-2xx reply throws HttpException.
 */
suspend fun TraktApiService.fetchUserCoroutine(token: TraktAccessToken) {
    val response = service().deleteCheckIn("Bearer " + token.accessToken)
    if (!response.isSuccessful) {
        throw HttpException(response)
    }
}
