/*
 * Deletes the comment with the given id through invokeChecked, sending the token as Bearer auth.
 */
package app.auth

import oauth.OAuthToken as TraktAccessToken

suspend fun TraktApiService.removeItemCoroutine(id: Int, token: TraktAccessToken) {
        invokeChecked {
                service.deleteComment(id, "Bearer " + token.accessToken)
        }
}
