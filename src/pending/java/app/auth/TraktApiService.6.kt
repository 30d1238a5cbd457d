package app.auth

import app.lorlavo.support.CrashReporter
import movies.id.ItemRef
import movies.id.MovieKey
import movies.id.ShowId
import oauth.OAuthToken
import retrofit2.HttpException
import retrofit2.Response
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.time.LocalDate

// This file shows part of the TraktApiService class: the helpers that fetch movie, show and
// list data from Trakt through the shared request wrappers. Members declared in the other
// parts of the class that this part uses:
//   private suspend fun fetchPage(Int, OAuthToken): Any?
//   private suspend fun fetchPaged(String, Int, OAuthToken): Any?
//   private suspend fun <T> executeLogged(suspend () -> T): T
//   private suspend fun <T> executeOrNullOn404(suspend () -> T): T?
//   private suspend fun runTransaction(suspend () -> Any?): Any?
//   suspend fun fetchByName(String, OAuthToken): Any?
//   suspend fun fetchTopRated(String, OAuthToken): Any?
//   suspend fun fetchLanguages(OAuthToken): Any?
//   suspend fun fetchWithOptions(String, String, String, String, Boolean, Boolean, OAuthToken): Any?
class TraktApiService(
    private val api: TraktService,
    private val crashReporter: CrashReporter,
    private val cache: ResultCache,
) {

    // Loads the first page; when there are more pages, the rest are fetched together
    // and merged without duplicates.
    private suspend fun fetchAllPages(token: OAuthToken): List<Any?> {
        return executeLogged {
            val data = fetchPage(1, token) as Pair<*, *>
            val initialItems = data.first as List<*>
            val totalPages = (data.second as Number).toInt()
            // A total of 0 or 1 returns the first page's list unchanged, so duplicates within that
            // page are kept.
            if (totalPages <= 1) {
                initialItems
            } else {
                // LinkedHashSet keeps first-seen order and drops repeats, so an item that shows up
                // on several pages keeps the position of its earliest page.
                val collected = LinkedHashSet<Any?>()
                collected.addAll(initialItems)
                coroutineScope {
                    // Pages 2 through totalPages are requested at once; for totalPages = 4 that is
                    // three parallel calls. awaitAll returns the lists in page order, and if one
                    // call fails the others are cancelled and the exception propagates.
                    val pages = (2..totalPages).map { page ->
                        async { (fetchPage(page, token) as Pair<*, *>).first as List<*> }
                    }.awaitAll()
                    pages.forEach { add ->
                        collected.addAll(add)
                    }
                }
                collected.toList()
            }
        }
    }

    private suspend fun runAllPagesScope(items: List<Any?>, token: OAuthToken) {
        executeLogged {
            runTransaction(ItemFetchCoroutine(this, items, token))
        }
    }

    private suspend fun runIntScope(id: Int, token: OAuthToken) {
        executeLogged {
            runTransaction(IntCallScope(this, id, token))
        }
    }

    private suspend fun runBearerListScope(key: String, id: Int, items: List<Any?>, token: OAuthToken): Any? {
        return executeLogged {
            runTransaction(BearerStringIntListCall(this, key, id, items, token))
        }
    }

    private suspend fun runStringPairScope(key: String, value: String, token: OAuthToken) {
        executeLogged {
            runTransaction(BearerStringPairCall(this, key, value, token))
        }
    }

    private suspend fun invokeChecked(block: suspend () -> Response<*>) {
        val response = block()
        // Any non-2xx status becomes an HttpException that carries the response.
        if (!response.isSuccessful()) throw HttpException(response)
    }

    private suspend fun fetchRelatedMovies(item: ItemRef): Any? {
        return executeLogged {
            api.getRelatedMovies(item.id)
        }
    }

    private suspend fun fetchShowIdSearch(show: ShowId): Any? {
        return executeOrNullOn404 {
            // Only the first search result is used; an empty result list gives null, as does a
            // 404.
            api.searchEpisodes("trakt", show.id).results
                .firstOrNull()?.value
        }
    }

    private suspend fun fetchUserLists(key: String, token: OAuthToken?): Any? {
        // Without a token the request is sent unauthenticated.
        val bearer = token?.let { "Bearer $it" }
        return executeLogged {
            api.getUserLists(key, bearer)
        }
    }

    private suspend fun fetchTodayCalendar(token: OAuthToken): List<Any?> {
        return executeLogged {
            // LocalDate.now() reads the system default time zone and prints as yyyy-MM-dd, so
            // "today" follows the device's local date.
            api.getMyMovieCalendar(LocalDate.now().toString(), "Bearer ${token.accessToken}").movies
        }
    }

    private suspend fun fetchMovieTranslations(item: ItemRef, language: String): Any? {
        return executeOrNullOn404 {
            api.getMovieTranslations(item.id, language).firstOrNull()
        }
    }

    private suspend fun fetchEpisodeNumber(show: MovieKey, season: Int, episode: Int): Any? {
        return executeOrNullOn404 {
            api.getEpisode(show.id, season, episode)
        }
    }

    private suspend fun fetchShowWatchedProgress(show: MovieKey, token: OAuthToken, flag: Boolean): Any? {
        return executeLogged {
            api.getShowWatchedProgress(show.id, "Bearer ${token.accessToken}", flag)
        }
    }

    private suspend fun fetchWatchlistShows(token: OAuthToken): List<Any?> {
        return executeLogged {
            api.getWatchlistShows("Bearer ${token.accessToken}").shows
        }
    }

    // Looks up an IMDb id and returns the first match's type and value.
    private suspend fun fetchImdbPair(imdbId: String): Any? {
        return executeOrNullOn404 {
            // With no match the result is null rather than a pair.
            api.searchEpisodes("imdb", imdbId).results
                .firstOrNull()
                ?.let { entry ->
                    entry.type to entry.value
                }
        }
    }

    enum class MediaType { MOVIE, SHOW, EPISODE, PERSON, CUSTOM_LIST }

}
