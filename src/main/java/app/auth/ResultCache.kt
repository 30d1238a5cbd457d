/*
 * Memoizes watchlist pages in a map keyed by media type and page, and calls the loader only on a
 * miss or a fresh read. execute holds the mutex for a whole block, so a second execute suspends
 * until the first returns.
 */
package app.auth

import app.model.Medium
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

typealias Media = Medium

/**
 * Keeps the watchlist pages loaded through the given loader, by media type and page, and runs
 * blocks one at a time.
 */
class ResultCache(private val loader: suspend (String, Int, AuthToken?) -> Pair<List<Media>, Int>) {
    private val mutex = Mutex()
    private val pages = HashMap<Pair<TraktApiService.MediaType, Int>, Pair<List<Media>, Int>>()

    suspend fun execute(block: suspend () -> Any?): Any? = mutex.withLock { block() }

    /** A fresh read replaces the kept page. */
    suspend fun getWatchlist(mediaType: TraktApiService.MediaType, page: Int, fresh: Boolean = false, auth: AuthToken?): Pair<List<Media>, Int> {
        val key = mediaType to page
        if (!fresh) pages[key]?.let { return it }
        // Any media type other than MOVIE loads from the shows endpoint.
        val endpoint = if (mediaType == TraktApiService.MediaType.MOVIE) "movies" else "shows"
        return loader(endpoint, page, auth).also { pages[key] = it }
    }
}
