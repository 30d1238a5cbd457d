package app.auth

import app.media.ItemListRequest
import app.media.ItemsRequest
import app.media.PostCommentRequest
import app.media.TraktRating
import app.media.WatchlistEntry
import app.media.WatchlistRequest
import app.model.ImdbListEntry
import app.model.TraktUser
import app.trakt2.MediaIdentifier
import retrofit2.HttpException
import oauth.OAuthToken
import movies.id.ItemRef
import movies.id.TraktId
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Keeps only the first element of the pair that fetchItem returns.
 */
private suspend fun TraktApiService.itemFetchCoroutine(user: TraktUser, page: Int, token: OAuthToken) = fetchItem(user.slug, page, token).first

/**
 * Fetches pages 2 through lastPage concurrently, so page 1 must already be in results; a lastPage
 * below 2 gives an empty range and adds nothing. Since results is a set, items repeated across
 * pages are kept once.
 */
private suspend fun TraktApiService.fetchAllPagesCoroutine(
    lastPage: Int,
    results: MutableSet<Any?>,
    user: TraktUser,
    token: OAuthToken,
) {
    // If any page fetch throws, coroutineScope cancels the other fetches and rethrows, and results
    // is left unchanged.
    coroutineScope {
        // All pages are awaited in order before any result is added
        (2..lastPage).map { page -> async { itemFetchCoroutine(user, page, token) } }.map { it.await() }.forEach { results.addAll(it) }
    }
}

private suspend fun TraktApiService.fetchByIdCoroutine(ref: ItemRef, token: OAuthToken) {
    // Any non-successful response is raised as an HttpException carrying that response.
    traktService().removeMovieRecommendation(ref.id, "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

private suspend fun TraktApiService.getListWrapperCoroutine(id: Int, token: OAuthToken) {
    runAuthorized { getListCoroutine(id, token) }
}

/**
 * Returns the raw response without checking its status, so the caller must handle an unsuccessful
 * result.
 */
private suspend fun TraktApiService.getListCoroutine(id: Int, token: OAuthToken) =
    traktService().likeComment(id, "Bearer ${token.accessToken}")

private suspend fun TraktApiService.addItemCoroutine(slug: String, listId: String, token: OAuthToken) {
    traktService().likeList(slug, listId, "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

/**
 * Returns the raw response unchecked, unlike the helpers that throw HttpException.
 */
private suspend fun TraktApiService.submitRatingCoroutine(
    identifier: MediaIdentifier,
    commentMarkdown: String,
    spoiler: Boolean,
    token: OAuthToken,
) = traktService().postComment(PostCommentRequest(identifier, commentMarkdown, spoiler), "Bearer ${token.accessToken}")

private suspend fun TraktApiService.updateListCoroutine(items: List<Pair<TraktId, Int>>, token: OAuthToken) {
    val request = ItemsRequest(items.map { (id, rating) -> TraktRating(id, rating) })
    traktService().addRatings(request, "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

private suspend fun TraktApiService.syncWatchlistCoroutine(entries: List<ImdbListEntry>, token: OAuthToken): Any? {
    // Entries with a null rank are dropped before mapping, so rank!! cannot throw here; an empty
    // or all-unranked input still sends a request with no entries.
    val request = WatchlistRequest(entries.filter { it.rank != null }.map { WatchlistEntry(it.imdbId, it.mediaType, it.rank!!, it.addedOn) })
    return traktService().addRatingItems(request, "Bearer ${token.accessToken}")
}

private suspend fun TraktApiService.addToListCoroutine(
    slug: String,
    id: Int,
    list: List<ItemRef>,
    token: OAuthToken,
) {
    traktService().removeListItems(slug, id, ItemListRequest(list), "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

private suspend fun TraktApiService.removeFromListCoroutine(list: List<ItemRef>, token: OAuthToken) {
    traktService().removeFromHistory(ItemListRequest(list), "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

private suspend fun TraktApiService.deleteItemsCoroutine(list: List<ItemRef>, token: OAuthToken) {
    traktService().removeFromWatchlist(ItemListRequest(list), "Bearer ${token.accessToken}").also { if (!it.isSuccessful) throw HttpException(it) }
}

private suspend fun TraktApiService.invokeBlockCoroutine(block: suspend () -> Any?): Any? = block()
