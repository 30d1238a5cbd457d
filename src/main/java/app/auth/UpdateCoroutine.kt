package app.auth

import oauth.OAuthToken as TraktAccessToken
import retrofit2.HttpException

/**
 * Despite the name, this calls deleteList with listId and itemId. Any non-2xx reply throws
 * HttpException.
 */
suspend fun TraktApiService.updateCoroutine(
        listId: String,
        itemId: String,
        token: TraktAccessToken
) {
        val response = service.deleteList(listId, itemId, "Bearer " + token.accessToken)
        if (!response.isSuccessful) {
                throw HttpException(response)
        }
}
