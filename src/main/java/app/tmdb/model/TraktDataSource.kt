/*
 * Fetches image lists, summaries and paged title lists from a TmdbService, and resolves IDs into
 * titles or shows through a TraktApiService. Image lookups run through fetchWithRetry. It waits
 * and repeats on HTTP 429, and gives null on 404, which callers replace with empty lists or an
 * empty ImageData. Paged lookups run through executeAndReport, which passes any exception to
 * crashReporter and then rethrows it. Inside a paged lookup, one service call returns an ID list
 * and its paging numbers. Each ID is then resolved concurrently on Dispatchers.IO, and the paging
 * numbers from the first response are kept.
 */
package app.tmdb.model

import app.auth.TraktApiService
import app.model.ItemsWithPaging
import app.model.Show
import app.model.TitleDetails
import app.image.TemplateBackdropUrl
import app.image.poster.TemplatePosterUrl
import app.image.profile.ImagePath
import app.url.StillUrlBuilder
import app.lorlavo.support.CrashReporter
import app.lorlavo.support.LanguageProvider
import images.ImageData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import retrofit2.HttpException
import java.util.Locale
import kotlin.math.max

class TraktDataSource(
    private val service: TmdbService,
    private val traktApiService: TraktApiService,
    private val crashReporter: CrashReporter
) {

    /**
     * No retry here; a failure is reported and then rethrown to the caller.
     */
    suspend fun fetchProfile(profileId: Int): Map<String, WatchProviders> =
        executeAndReport { service.fetchProfile(profileId).results }

    suspend fun fetchItemsByIds(entityId: Int, sourceId: Int, sortOrder: Int): List<StillUrlBuilder> {
        // A 404 becomes an empty list, while other HTTP errors propagate.
        return fetchWithRetry { service.fetchItemsByIds(entityId, sourceId, sortOrder, buildLanguageParam()).images } ?: emptyList()
    }

    suspend fun fetchSummary(id: Int): ImageData {
        // A 404 yields an ImageData built from two empty lists.
        return fetchWithRetry { service.fetchSummaryImages(id, buildLanguageParam()).imageData } ?: ImageData(emptyList(), emptyList())
    }

    suspend fun fetchMultipleSummaries(entityId: Int, primaryIds: List<Number>, region: String, dimensions: List<Int>?): ItemsWithPaging<TitleDetails> {

        return executeAndReport {

            coroutineScope {

                val langCode = LanguageProvider.getLanguageCode()
                // Only the user's language is sent here, without the English fallback. Each ID is
                // truncated through toInt(), so 3.9 becomes "3". The dimensions are comma-joined,
                // so [1, 2] becomes "1,2", and null stays null.
                val response = service.fetchMultipleSummaries(entityId, langCode, primaryIds.map { it.toInt().toString() }, region, dimensions?.joinToString(","))
                // Details are loaded in parallel; items that fail to load are left out
                val deferred = response.tmdbIds.map { movieId ->
                    async(Dispatchers.IO) {
                        try {
                            // A result that is not a TitleDetails makes the cast throw
                            // ClassCastException, which is caught and becomes null like any other
                            // failure.
                            traktApiService.findByTmdbId(movieId) as TitleDetails?
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
                // Results are awaited in ID order, so surviving items keep that order. The page
                // and total counts come from the ID response, so a page can hold fewer items than
                // its ID list.
                ItemsWithPaging(deferred.mapNotNull { it.await() }, response.page, response.totalPages, response.totalResults)
            }
        }
    }

    suspend fun fetchRelatedItems(id: Int): ItemsWithPaging<TitleDetails> {
        return executeAndReport {
            coroutineScope {
                // This follows the same pattern as fetchMultipleSummaries, but starts from the
                // related-ID list for the given id.
                val response = service.fetchRelatedIds(id, LanguageProvider.getLanguageCode())
                val deferred = response.tmdbIds.map { movieId ->
                    async(Dispatchers.IO) {
                        try {
                            traktApiService.findByTmdbId(movieId) as TitleDetails?
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
                ItemsWithPaging(deferred.mapNotNull { it.await() }, response.page, response.totalPages, response.totalResults)
            }
        }
    }

    suspend fun fetchWatchlist(watchlistId: Int): List<ImagePath> {
        return fetchWithRetry { service.fetchWatchlist(watchlistId, buildLanguageParam()).images } ?: emptyList()
    }

    suspend fun fetchCollection(collectionId: Int): List<TemplateBackdropUrl> {
        return fetchWithRetry { service.fetchCollection(collectionId, buildLanguageParam()).images } ?: emptyList()
    }

    suspend fun fetchPagedList(entityId: Int, page: Int): List<TemplatePosterUrl> {
        return fetchWithRetry { service.fetchPagedList(entityId, page, buildLanguageParam()).images } ?: emptyList()
    }

    suspend fun fetchDetails(id: Int): ImageData {
        return fetchWithRetry { service.fetchDetailImages(id, buildLanguageParam()).imageData } ?: ImageData(emptyList(), emptyList())
    }

    suspend fun fetchLatestUpdates(sourceId: Int): ItemsWithPaging<Show> {

        return executeAndReport {

            coroutineScope {
                val response = service.fetchLatestIds(sourceId, LanguageProvider.getLanguageCode())
                val deferred = response.tmdbIds.map { entityId ->
                    async(Dispatchers.IO) {
                        try {
                            // Each ID is cast to Show rather than TitleDetails, and a mismatched
                            // type is dropped as null.
                            traktApiService.findByTmdbId(entityId) as Show?
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
                ItemsWithPaging(deferred.mapNotNull { it.await() }, response.page, response.totalPages, response.totalResults)
            }
        }
    }

    // The user's language, followed by English as a fallback when they differ
    private fun buildLanguageParam() =

        LanguageProvider.getLanguageCode().let { code ->
                        if (code != Locale.ENGLISH.language) "$code,${Locale.ENGLISH.language}" else Locale.ENGLISH.language
                    }


    // Retries after the server-given delay on HTTP 429 and yields null on HTTP 404
    private suspend inline fun <T> fetchWithRetry(crossinline block: suspend () -> T): T? {
        // The loop continues only after a 429. Any success, 404 or other error leaves it, and
        // there is no cap on the number of attempts.
        while (true) {
            try {
                return block()
            } catch (throwable: Exception) {

                when (throwable) {

                    is HttpException -> when (throwable.code()) {

                        429 -> {

                            // If the response or the retry-after header is missing, !! throws a
                            // NullPointerException out of the function.
                            throwable.response()!!.headers()["retry-after"]!!.let {

                                // The header is read as seconds and converted to milliseconds,
                                // with a floor of 500 ms. "0" waits 500 ms and "3" waits 3000 ms.
                                // A non-numeric value throws NumberFormatException.
                                delay(max(it.toLong() * 1000, 500L))
                            }

                        }

                        404 -> return null

                        else -> throw throwable
                    }

                    else -> throw throwable
                }
            }
        }
    }

    /**
     * Rethrowing the same exception after reporting lets callers still handle the failure.
     */
    private suspend inline fun <T> executeAndReport(crossinline block: suspend () -> T): T {

        try {
            return block()
        } catch (e: Exception) {
            crashReporter.report(e)
            throw e
        }
    }
}
