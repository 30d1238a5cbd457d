package app.auth

import app.account.AuthToken
import movies.id.TraktId
import app.ids.TraktMovieId
import app.ids.TraktShowId
import app.items.ListItem
import app.model.PagedResult
import app.lorlavo.support.CrashReporter
import app.api.SyncRequest
import java.time.LocalDate
import retrofit2.HttpException

class TraktApiService(private val api: TraktService, private val crashReporter: CrashReporter, private val cache: ResultCache) {
    // Media and grouping types for Trakt API
    enum class MediaType { MOVIE, SHOW, EPISODE, PERSON, CUSTOM_LIST }

    suspend fun getCalendar(token: AuthToken) = request {
        // LocalDate.now() uses the system default time zone and formats as yyyy-MM-dd, so the
        // start day follows the device clock.
        api.getCalendar(LocalDate.now().toString(), "Bearer ${token.accessToken}").items
    }

    suspend fun getShow(showId: TraktShowId) = request {
        api.getShow(showId.id)
    }

    suspend fun getWatchlist(token: AuthToken) = request {
        api.getWatchlist("Bearer ${token.accessToken}").items
    }

    suspend fun getNextEpisode(showId: TraktShowId) = requestOrNull {
        val response = api.getNextEpisode(showId.id)
        // 204 No Content means there is nothing to return
        if (response.code() == 204) null else response.body()
    }

    suspend fun getGenres() = request {
        api.getGenres().items
    }

    suspend fun updateShow(showId: TraktShowId, values: Map<String, Any?>, token: AuthToken) = request {
        runAuthorized { api.updateShow(showId.id, values, "Bearer ${token.accessToken}") }
    }

    suspend fun getEpisode(showId: TraktShowId, season: Int, episode: Int, extended: String) = requestOrNull {
        // An empty episode list yields null.
        api.getEpisodes(showId.id, season, episode, extended).firstOrNull()
    }

    suspend fun getWatcherCount(showId: TraktShowId) = request {
        api.getShowStats(showId.id).watchers
    }

    suspend fun getList(slug: String, token: AuthToken?) = requestOrNull {
        // A null token sends no bearer value.
        api.getList(slug, token?.let { "Bearer ${it.accessToken}" })
    }

    suspend fun sync(body: SyncRequest, token: AuthToken) = request {
        runAuthorized { api.sync(body, "Bearer ${token.accessToken}") }
    }

    /**
     * The response is not returned to the caller.
     */
    suspend fun addToHistory(items: List<TraktId>, token: AuthToken) {
        request {
            runAuthorized { api.addToHistory(items, "Bearer ${token.accessToken}") }
        }
    }

    suspend fun getLists(token: AuthToken) = request {
        api.getLists("Bearer ${token.accessToken}").items
    }

    suspend fun getRatings(traktId: TraktId) = request {
        // Only movie and show IDs have a ratings path; any other TraktId subtype throws.
        when (traktId) {
            is TraktMovieId -> api.getRatings("movies", traktId.id)
            is TraktShowId -> api.getRatings("shows", traktId.id)
            else -> throw IllegalArgumentException("Unhandled trakt ID " + traktId.javaClass.simpleName)
        }
    }

    suspend fun getItems(id: String, type: ListItem.Type, page: Int, token: AuthToken) = request {
        // This when is an expression, so a new ListItem.Type fails to compile until it gets a path
        // segment.
        val path = when (type) {
            ListItem.Type.MOVIE -> "movies"
            ListItem.Type.SHOW -> "shows"
            ListItem.Type.SEASON -> "seasons"
            ListItem.Type.EPISODE -> "episodes"
            ListItem.Type.CUSTOM_LIST -> "lists"
        }
        val response = api.getItems(id, path, page, "Bearer ${token.accessToken}")
        // The status is checked before the headers are read, so an error response surfaces as
        // HttpException rather than as a missing-header failure.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        // Both pagination headers must be present and numeric: a missing one throws
        // NullPointerException, a non-numeric one NumberFormatException. For example, page 2 with
        // header values 5 and 93 gives PagedResult(items, 2, 5, 93).
        val pageCount = Integer.parseInt(response.headers()["x-pagination-page-count"]!!)
        val itemCount = Integer.parseInt(response.headers()["x-pagination-item-count"]!!)
        PagedResult(response.body()!!.items, page, pageCount, itemCount)
    }

    suspend fun removeFromHistory(items: List<TraktId>, token: AuthToken) {
        request {
            runAuthorized { api.removeFromHistory(items, "Bearer ${token.accessToken}") }
        }
    }
}
