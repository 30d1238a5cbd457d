package app.auth

import app.media.MovieWatchlist
import model.MediaEntry
import model.MediaItem
import oauth.OAuthToken
import paging.PagedResult
import retrofit2.HttpException
import app.lorlavo.support.CrashReporter

class TraktApiService(
    private val service: TraktService,
    private val crashReporter: CrashReporter
) {

    enum class MediaType {
        MOVIE, SHOW, EPISODE, PERSON, CUSTOM_LIST
    }

    private val cache = ResultCache()

    /**
     * Authenticated calls pass the token as "Bearer " followed by the access token.
     */
    suspend fun submitForUser(token: OAuthToken) {
        executeLogged {
            runBlock { service.submitForUser("Bearer ${token.accessToken}") }
        }
    }

    suspend fun getUserItems(page: Int, token: OAuthToken) = executeLogged {
        val response = service.getUserItems(page, "Bearer ${token.accessToken}")
        // A non-2xx reply is raised as HttpException before any header or body is read.
        if (!response.isSuccessful) throw HttpException(response)
        // A missing pagination header fails the call with NullPointerException, and a non-numeric
        // one fails it with NumberFormatException. Neither case yields an empty page.
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        // The item count comes from the server, so after skipped entries it can exceed items.size.
        // For example, 10 may be reported while only 8 convert.
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        // Entries that cannot be converted are skipped
        val items = response.body()!!.mapNotNull { it.toModel() }
        PagedResult(items, page, pageCount, itemCount)
    }

    suspend fun getItemDetails(item: MediaItem, number: Int) = executeLogged {
        service.getItemDetails(item.id, number)
    }

    suspend fun addEntry(entry: MediaEntry, token: OAuthToken) {
        executeLogged {
            runBlock { service.addEntry(entry, "Bearer ${token.accessToken}") }
        }
    }

    suspend fun addById(id: Int, token: OAuthToken) {
        executeLogged {
            runBlock { service.addById(id, "Bearer ${token.accessToken}") }
        }
    }

    suspend fun getUserLists(page: Int, token: OAuthToken) = executeLogged {
        val response = service.getUserLists(page, "Bearer ${token.accessToken}")
        if (!response.isSuccessful) throw HttpException(response)
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        val lists = response.body()!!.toModel()
        PagedResult(lists, page, pageCount, itemCount)
    }

    suspend fun getNumberedChildren(item: MediaItem, number: Int, filter: String) = executeLogged {
        service.getNumberedChildren(item.id, number, filter).toModel()
    }

    suspend fun removeById(id: Int, token: OAuthToken) {
        executeLogged {
            runBlock { service.removeById(id, "Bearer ${token.accessToken}") }
        }
    }

    suspend fun createNamed(name: String, value: String, token: OAuthToken) {
        executeLogged {
            runBlock { service.createNamed(name, value, "Bearer ${token.accessToken}") }
        }
    }

    suspend fun getPublicLists(page: Int) = executeLogged {
        // No token is passed here, unlike getUserLists.
        val response = service.getPublicLists(page)
        if (!response.isSuccessful) throw HttpException(response)
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        val lists = response.body()!!.toModel()
        PagedResult(lists, page, pageCount, itemCount)
    }

    suspend fun findTranslation(item: MediaItem, number: Int, filter: String) = executeOrNullOn404 {
        // An empty translation list yields null rather than an error.
        service.findTranslations(item.id, number, filter).firstOrNull()
    }

    suspend fun updateNamed(name: String, value: String, token: OAuthToken) {
        executeLogged {
            runBlock { service.updateNamed(name, value, "Bearer ${token.accessToken}") }
        }
    }

    /**
     * Only the page count is read here and the item count header is not used. A missing page count
     * header fails the same way as in the paged calls above.
     */
    private suspend fun fetchPage(page: Int, token: OAuthToken): Pair<List<MovieWatchlist.MovieWatchlistEntry>, Int> {
        val response = service.getWatchlist(page, "Bearer ${token.accessToken}")
        if (!response.isSuccessful) throw HttpException(response)
        val entries = response.body()!!.toModel()
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        return Pair(entries, pageCount)
    }

    suspend fun postText(id: Int, text: String, flag: Boolean, token: OAuthToken) = executeLogged {
        runBlock { service.postText(id, text, flag, "Bearer ${token.accessToken}") }
    }

}
