package app.auth

import auth.AuthToken
import comments.CommentSort
import comments.CommentTarget
import media.MediaItem
import model.PagedList
import retrofit2.HttpException
import app.lorlavo.support.CrashReporter

class TraktApiService(
    private val api: TraktService,
    private val crashReporter: CrashReporter,
    private val cache: ResultCache
) {

    enum class MediaType {
        MOVIE, SHOW, EPISODE, PERSON, CUSTOM_LIST
    }

    private suspend fun loadBySlug(slug: String) = executeOptional {
        api.getBySlug(slug)
    }

    private suspend fun loadPage(page: Int) = execute {
        val response = api.getPagedItems(page)
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        // Page and item totals come from the pagination headers.
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        // A missing header throws NullPointerException and a non-numeric one throws
        // NumberFormatException; no default count is used.
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        // Here the page items sit under body().items, while loadComments takes body() itself as
        // the list.
        PagedList(response.body()!!.items, page, pageCount, itemCount)
    }

    private suspend fun loadDetails(slug: String) = executeOptional {
        api.getDetailsBySlug(slug)
    }

    private suspend fun updateList(slug: String, listId: Int, items: List<MediaItem>, token: AuthToken) {
        execute<Unit> {
            writeRequest { api.addListItems(slug, listId, items, "Bearer ${token.accessToken}") }
        }
    }

    private suspend fun loadFirstEntry(id: Int) = execute {
        // Yields null when there are no entries; "first" follows the iteration order of entries.
        api.getEntries(id).entries.map { it.value }.firstOrNull()
    }

    private suspend fun loadComments(
        target: CommentTarget,
        sort: CommentSort,
        page: Int,
        token: AuthToken?
    ) = execute {
        // With no else branch, this when must cover every CommentTarget case, so a new target
        // won't compile until it gets one. Without a token, each call gets null in place of the
        // Bearer header.
        val response = when (target) {
            is CommentTarget.Movie -> api.getMovieComments(
                target.movie.id,
                sort.value,
                page,
                if (token != null) "Bearer ${token.accessToken}" else null
            )
            is CommentTarget.Show -> api.getShowComments(
                target.show.id,
                sort.value,
                page,
                if (token != null) "Bearer ${token.accessToken}" else null
            )
            is CommentTarget.Season -> api.getSeasonComments(
                target.show.id,
                target.season,
                sort.value,
                page,
                if (token != null) "Bearer ${token.accessToken}" else null
            )
            is CommentTarget.Episode -> api.getEpisodeComments(
                target.show.id,
                target.season,
                target.episode,
                sort.value,
                page,
                if (token != null) "Bearer ${token.accessToken}" else null
            )
            is CommentTarget.CustomList -> api.getListComments(
                target.user,
                target.listId,
                sort.value,
                page,
                if (token != null) "Bearer ${token.accessToken}" else null
            )
        }
        // Non-success responses are raised as HttpException here, before the pagination headers
        // and body() are read, since body() is null for them.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        // Page and item totals come from the pagination headers.
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        PagedList(response.body()!!, page, pageCount, itemCount)
    }

    private suspend fun findByTmdbId(tmdbId: Int) = executeOptional {
        // Null when no search result matches this tmdb id.
        api.searchById("tmdb", tmdbId).results.firstOrNull()?.item
    }

    private suspend fun addItems(items: List<MediaItem>, token: AuthToken) {
        execute<Unit> {
            writeRequest { api.addItems(items, "Bearer ${token.accessToken}") }
        }
    }

    private suspend fun loadUserLists(token: AuthToken) = execute {
        api.getUserLists("Bearer ${token.accessToken}").lists
    }

    private suspend fun loadUserItems(token: AuthToken) = execute {
        api.getUserItems("Bearer ${token.accessToken}").items
    }

    private suspend fun removeItems(items: List<MediaItem>, token: AuthToken) {
        execute<Unit> {
            writeRequest { api.removeItems(items, "Bearer ${token.accessToken}") }
        }
    }

    private suspend fun loadForUser(item: MediaItem, token: AuthToken?) = executeOptional {
        api.getItemForUser(item.id, if (token != null) "Bearer ${token.accessToken}" else null)
    }

}
