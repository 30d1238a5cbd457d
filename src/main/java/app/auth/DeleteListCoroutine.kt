/*
 * Removes a list through TraktService.deleteList with a Bearer header. listId fills the users/{id}
 * path segment and itemId fills lists/{list_id}.
 */
package app.auth

import oauth.OAuthToken as TraktAccessToken
import retrofit2.HttpException

/**
 * Calls deleteList with listId and itemId. Any non-2xx reply throws HttpException.
 */
suspend fun TraktApiService.deleteListCoroutine(
        listId: String,
        itemId: String,
        token: TraktAccessToken
) {
        val response = service.deleteList(listId, itemId, "Bearer " + token.accessToken)
        if (!response.isSuccessful) {
                throw HttpException(response)
        }
}
