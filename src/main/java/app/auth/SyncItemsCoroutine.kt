/*
 * Creates a custom list for the user named by listId, with a request body built from the given
 * name, description, privacy and flags, sending the token as Bearer auth.
 */
package app.auth

import app.media.CreateCustomListRequest
import app.model.CustomList
import oauth.OAuthToken as TraktAccessToken
import retrofit2.Response

suspend fun TraktApiService.syncItemsCoroutine(
        listId: String,
        listName: String,
        description: String,
        privacy: String,
        displayRank: Boolean,
        allowComments: Boolean,
        token: TraktAccessToken
): Response<CustomList> {
        // No status check here: the raw Response is returned, so a failed reply reaches the caller
        // unthrown and must be checked there.
        return service.createList(
                userId = listId,
                listRequest = CreateCustomListRequest(
                        listName = listName,
                        description = description,
                        privacy = privacy,
                        displayNumbers = displayRank,
                        allowComments = allowComments
                ),
                "Bearer " + token.accessToken
        )
}
