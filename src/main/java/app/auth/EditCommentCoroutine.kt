/*
 * Replaces a comment's text by PUT to comments/{id}, with markdown and the spoiler flag wrapped in
 * an EditCommentRequest body.
 */
package app.auth

import app.trakt2.Comment
import app.media.EditCommentRequest
import oauth.OAuthToken as TraktAccessToken
import retrofit2.Response

/**
 * Calls updateComment with markdown and the spoiler flag. The raw Response is returned unchecked.
 */
suspend fun TraktApiService.editCommentCoroutine(id: Int, markdown: String, spoiler: Boolean, token: TraktAccessToken): Response<Comment> {
        return service.updateComment(id, EditCommentRequest(markdown, spoiler), "Bearer " + token.accessToken)
}
