package app.auth

import oauth.OAuthToken

class IntCallScope(
    private val apiService: TraktApiService,
    private val index: Int,
    private val token: OAuthToken
) {

    /**
     * Status handling is left to invokeChecked; this class only supplies the authorized
     * unlikeComment request.
     */
    suspend operator fun invoke() {
        apiService.invokeChecked {
            apiService.service.unlikeComment(
                commentId = index,
                bearer = "Bearer ${token.accessToken}"
            )
        }
    }
}
