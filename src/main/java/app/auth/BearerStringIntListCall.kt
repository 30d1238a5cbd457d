/*
 * Calls addListItems on the given list, sending the keys in an ItemListRequest and the position
 * value, authorized by the token's Bearer header.
 */
package app.auth

import app.media.ItemListRequest
import movies.id.MovieKey
import oauth.OAuthToken
import retrofit2.Response

class BearerStringIntListCall(
    private val apiService: TraktApiService,
    private val listId: String,
    private val position: Int,
    private val items: List<MovieKey>,
    private val token: OAuthToken
) {

    /**
     * Returns the raw Response unchecked, so the caller handles non-2xx statuses.
     */
    suspend operator fun invoke(): Response<AddListItemsResponse> {
        return apiService.service.addListItems(
            listId = listId,
            request = ItemListRequest(items),
            position = position,
            bearer = "Bearer ${token.accessToken}"
        )
    }
}
