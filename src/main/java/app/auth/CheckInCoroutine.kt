/*
 * Checks a movie or episode in with a message: the medium's kind picks the type string, the token
 * goes in as a Bearer header, and a non-success reply is thrown as HttpException.
 */
package app.auth

import app.media.CheckInRequest
import app.model.Medium
import app.model.TitleDetails
import oauth.OAuthToken as TraktAccessToken
import retrofit2.HttpException

suspend fun TraktApiService.checkInCoroutine(medium: Medium, message: String, token: TraktAccessToken) {
    // Any other Medium subtype is rejected before any request is sent.
    val type = when {
        medium is TitleDetails -> "movie"
        medium is app.model.Episode -> "episode"
        else -> throw IllegalArgumentException(
            "Check-in is supported for movies and episodes"
        )
    }
    val request = CheckInRequest(type, medium.traktId, message)
    val response = service.checkIn(request, "Bearer " + token.accessToken)
    if (!response.isSuccessful) {
        throw HttpException(response)
    }
}
