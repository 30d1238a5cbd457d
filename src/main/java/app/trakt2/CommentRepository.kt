/*
 * Reads, posts, edits and pages through comments on media items by pairing a Trakt API service
 * with a token store. Most calls first read the token from the store and return an empty, null,
 * loading or not-authenticated value when there is none, so callers must handle those outcomes.
 * Multi-page reads fetch page 1 first, then request the remaining pages concurrently using its
 * total page count. On the first page, matching comments are combined with the user's own comments
 * through the injected merger, which produces the final item list.
 */
package app.trakt2

import app.auth.IntCallScope
import app.auth.TraktApiService
import app.auth.getListWrapperCoroutine
import app.auth.removeItemCoroutine
import app.auth.postCommentCoroutine
import app.model.CustomList
import app.model.ItemsWithPaging
import app.lorlavo.support.Result
import app.trakt2.MediaIdentifier.MediaType
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import oauth.OAuthToken
import app.trakt.auth.TraktStore

open class CommentRepository(
    private val traktApiService: TraktApiService,
    private val traktStore: TraktStore,
    private val combineUserAndMovieComments: CommentMerger,
) {

    /**
     * Outcome of posting a comment: the new comment, the caught exception, or no token in the
     * store.
     */
    sealed class CommentsResult {
        class ErrorResult(val error: Exception) : CommentsResult()
        class SuccessResult(val comment: Comment) : CommentsResult()
        data object UserNotAuthenticatedWithTrakt : CommentsResult()
    }

    /**
     * With no token this returns Loading rather than an error. Otherwise it returns Success(Unit)
     * once removeItemCoroutine completes, and any exception it throws becomes Error.
     */
    open suspend fun fetchComments(itemId: Int): Result<*> {
        val token = traktStore.tokenInfo ?: return Result.Loading()
        return try {
            traktApiService.removeItemCoroutine(itemId, token)
            Result.Success(Unit)
        } catch (ex: Exception) {
            Result.Error(ex)
        }
    }

    /**
     * Does nothing when no token is stored; otherwise it builds an IntCallScope and invokes it.
     */
    open suspend fun updateComments(itemId: Int) {
        traktStore.tokenInfo?.let { token ->
            IntCallScope(traktApiService, itemId, token)()
        }
    }

    /**
     * The value returned by the service call is discarded, and the call is skipped when no token
     * is stored.
     */
    open suspend fun refreshComments(itemId: Int) {
        traktStore.tokenInfo?.let { token ->
            traktApiService.getListWrapperCoroutine(itemId, token)
        }
    }

    open suspend fun fetchCommentsMap(): Map<Int, Comment> {
        val token = traktStore.tokenInfo ?: return emptyMap()

        // getOrThrow rethrows a failed page fetch, so one failing page fails the whole map.
        val pageOne = fetchCommentsResult(page = 1, token = token).getOrThrow()
        // Pages 2..totalPages are requested concurrently; when pageCount is 1 or 0 the range is
        // empty and no extra request is made.
        val restPages = coroutineScope {
            (2..pageOne.totalPages).map { page ->
                async { fetchCommentsResult(page, token) }
            }
        }.map { deferred -> deferred.await().getOrThrow() }

        // Comments are keyed by id, so when the same id appears twice the later page's copy wins.
        val comments = hashMapOf<Int, Comment>()
        pageOne.items.forEach { comment -> comments[comment.id] = comment }
        restPages.forEach { page ->
            page.items.forEach { comment -> comments[comment.id] = comment }
        }

        return comments
    }

    open suspend fun fetchMatchingComments(
        targetMedia: MediaIdentifier,
        commentsFilter: CommentsFilter,
        page: Int
    ): ItemsWithPaging<Comment> {
        val trakt = fetchFromApi(targetMedia, page, commentsFilter)
        // Only page 1 pulls in the user's own comments; later pages pass an empty list so those
        // comments are not repeated.
        if (page != 1) return buildResult(traktStore.slug, trakt, emptyList())
        val custom = fetchAllComments(targetMedia.type)
        // Keeps only the user's comments whose media identifier equals the target, compared by
        // equals.
        val filtered = custom.filter { it.first == targetMedia }.map { it.second }
        return buildResult(traktStore.slug, trakt, filtered)
    }

    open suspend fun editComment(commentId: Int, commentMarkdown: String, isSpoiler: Boolean): Comment? {
        val token = traktStore.tokenInfo ?: return null
        return traktApiService.editComment(commentId, commentMarkdown, isSpoiler, token).body()
    }

    open suspend fun postComment(mediaIdentifier: MediaIdentifier, commentMarkdown: String, isSpoiler: Boolean): CommentsResult {
        // body()!! throws when the body is null, and the catch turns that into ErrorResult like
        // any other exception.
        val token = traktStore.tokenInfo ?: return CommentsResult.UserNotAuthenticatedWithTrakt
        return try {
            CommentsResult.SuccessResult(traktApiService.invokeChecked { traktApiService.postCommentCoroutine(mediaIdentifier, commentMarkdown, isSpoiler, token) }.body()!!)
        } catch (ex: Exception) {
            CommentsResult.ErrorResult(ex)
        }
    }

    private fun buildResult(currentUserSlug: String?, trakt: ItemsWithPaging<Comment>, filtered: List<Comment>): ItemsWithPaging<Comment> {
        val combined = combineUserAndMovieComments.merge(currentUserSlug, filtered, trakt.items)

        // When Trakt reports no pages but merging left items, a single page is built instead. For
        // example, 0 Trakt pages and 3 user comments give page 1 of 1 with 3 results.
        val result = if (trakt.totalPages == 0 && combined.isNotEmpty()) {
            ItemsWithPaging(items = combined, page = 1, totalPages = 1, totalResults = combined.size)
        } else {
            // Otherwise Trakt's paging counts are kept even when the merge added user comments, so
            // totalResults can differ from items.size.
            ItemsWithPaging(
                items = combined,
                page = trakt.page,
                totalPages = trakt.totalPages,
                totalResults = trakt.totalResults
            )
        }
        return result
    }

    private suspend fun fetchAllComments(mediaType: MediaType): List<Pair<MediaIdentifier, Comment>> {
        val userToken = traktStore.tokenInfo ?: return emptyList()
        // Both a token and a slug are required; if either is missing the result is empty and no
        // request is made.
        val slug = traktStore.slug ?: return emptyList()

        val firstPage = requestComments(mediaType, page = 1, slug = slug, token = userToken)

        val comments = mutableListOf<Pair<MediaIdentifier, Comment>>()
        comments += firstPage.items

        // awaitAll preserves page order and throws the first failure, which cancels the other page
        // requests in this scope.
        coroutineScope {
            (2..firstPage.totalPages)
                .map { page -> async { requestComments(mediaType, page, slug, userToken) } }
                .awaitAll()
                .forEach { commentsPage -> comments += commentsPage.items }
        }
        return comments
    }

    private suspend fun fetchFromApi(
        targetMedia: MediaIdentifier,
        page: Int,
        commentsFilter: CommentsFilter,
    ): ItemsWithPaging<Comment> {
        // Only private lists, or the user's own lists, are requested with the user's token
        val token = when (targetMedia) {
            is MediaIdentifier.CustomList -> if (targetMedia.privacy != CustomList.Privacy.PUBLIC || targetMedia.userSlug == traktStore.slug) traktStore.tokenInfo else null
            else -> null
        }
        // The service result is cast without a check, so a mismatched element type only fails when
        // an item is used.
        @Suppress("UNCHECKED_CAST")
        return traktApiService.fetchMediaPage(targetMedia, commentsFilter, page, token) as ItemsWithPaging<Comment>
    }

    /**
     * Wraps failures in kotlin.Result, not the app's own Result, so the caller decides when to
     * rethrow.
     */
    private suspend fun fetchCommentsResult(page: Int, token: OAuthToken?): kotlin.Result<ItemsWithPaging<Comment>> = try {
        @Suppress("UNCHECKED_CAST")
        kotlin.Result.success(traktApiService.fetchPagedFeed(token = token, page = page) as ItemsWithPaging<Comment>)
    } catch (ex: Exception) {
        kotlin.Result.failure(ex)
    }

    private suspend fun requestComments(mediaType: MediaType, page: Int, slug: String, token: OAuthToken?) =
        @Suppress("UNCHECKED_CAST")
        (traktApiService.fetchRelated(slug, mediaType, page, token) as ItemsWithPaging<Pair<MediaIdentifier, Comment>>)

}
