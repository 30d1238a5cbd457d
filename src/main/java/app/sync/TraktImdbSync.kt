/*
 * Imports an IMDb list into Trakt in batches and counts the distinct IMDb ids it touched.
 * performSync hands the entries to ListChunker.chunk with a size of 50. For each chunk it first
 * runs syncAllTypes, which pushes movies, shows and episodes to Trakt, and then collectAllIds,
 * which adds ratings. Every id either step returns goes into one set, and the size of that set is
 * the success value. Calls that need a token go through requireToken from BaseSyncTask, which
 * receives traktStoreRepository.
 */
package app.sync

import android.net.Uri
import app.auth.TraktApiService
import app.auth.syncWatchlistCoroutine
import app.data.ImdbListParser
import app.lorlavo.support.getOrThrow
import app.model.ImdbListEntry
import app.model.Movie
import app.model.SeenStatus
import app.model.Show
import java.time.ZonedDateTime
import app.trakt.RatingsSyncRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import app.trakt.TraktShowViewModel
import app.util.ListChunker
import movies.id.ShowId

class TraktImdbSync(
    traktStoreRepository: TraktAuthRepository,
    private val imdbListParser: ImdbListParser,
    private val seenMoviesRepository: TraktSeenRepository,
    private val ratingsRepository: RatingsSyncRepository,
    private val showsRepository: TraktShowViewModel,
    private val traktApiService: TraktApiService,
) : BaseSyncTask(traktStoreRepository) {

    /**
     * Set plus is a union, so an id returned by more than one collector is counted once.
     */
    private suspend fun collectAllIds(movies: List<ImdbListEntry>): Set<String> =
        collectMovieIds(movies) + collectShowIds(movies) + collectEpisodeIds(movies)

    private suspend fun collectEpisodeIds(movies: List<ImdbListEntry>): Set<String> {
        // This guard only checks that at least one episode with a traktId exists. Once it passes,
        // the filter below keeps every entry with a traktId that is not already in the watchlist
        // summary, whatever its type.
        if (movies.none { it.type == app.model.MediaType.EPISODE && it.traktId != null }) return emptySet()

        val existingImdbIds = showsRepository.fetchWatchlistSummary().getOrThrow().map { it.first.imdbId }
        val newMovies = movies.filter { it.traktId != null }.filterNot { existingImdbIds.contains(it.imdbId) }

        if (newMovies.isEmpty()) return emptySet()
        ratingsRepository.addRatings(newMovies)

        return newMovies.map { it.imdbId }.toHashSet()
    }

    private suspend fun collectMovieIds(movies: List<ImdbListEntry>): Set<String> {
        if (movies.none { it.type == app.model.MediaType.MOVIE && it.traktId != null }) return emptySet()
        // getOrThrow turns a failed lookup into an exception, which performSync catches and
        // returns as Result.failure.
        val existingImdbIds = ratingsRepository.getRatedImdbIds().getOrThrow()
        val newMovies = movies.filter { it.traktId != null }.filterNot { existingImdbIds.contains(it.imdbId) }

        if (newMovies.isEmpty()) return emptySet()
        ratingsRepository.addRatings(newMovies)
        return newMovies.map { it.imdbId }.toHashSet()
    }

    private suspend fun collectShowIds(movies: List<ImdbListEntry>): Set<String> {
        if (movies.none { it.type == app.model.MediaType.SHOW && it.traktId != null }) return emptySet()
        // Shows without an imdb value are dropped by mapNotNull, so they can never match an entry.
        val existingImdbIds = showsRepository.fetchProgressState().getOrThrow().mapNotNull { it.first.imdb?.toString() }
        val newShows = movies.filter { it.traktId != null }.filterNot { existingImdbIds.contains(it.imdbId) }

        if (newShows.isEmpty()) return emptySet()
        ratingsRepository.addRatings(newShows)
        return newShows.map { it.imdbId }.toHashSet()
    }

    /**
     * Each episode entry costs one search call, plus one status call when the search finds an
     * episode.
     */
    private suspend fun syncEpisodes(movies: List<ImdbListEntry>): Set<String> {
        val listOfAddedEpisodes = movies
            .filter { it.type == app.model.MediaType.EPISODE }
            .filter { entry ->
                traktApiService.showAndEpisodeByImdbId(entry.imdbId)
                    ?.second?.let {
                        // An episode is kept only when its progress is exactly NOT_SEEN. A search
                        // that finds no episode yields null, which never equals NOT_SEEN, so that
                        // episode is dropped.
                        traktApiService.getEpisodeStatus(ShowId(it.traktId.id), requireToken())
                    } == SeenStatus.NOT_SEEN
            }

        if (listOfAddedEpisodes.isEmpty()) return emptySet()

        traktApiService.syncWatchlistCoroutine(listOfAddedEpisodes, requireToken())

        return listOfAddedEpisodes.map { it.imdbId }.toHashSet()
    }

    private suspend fun syncMovies(movies: List<ImdbListEntry>): Set<String> {
        if (movies.none { it.type == app.model.MediaType.MOVIE }) return emptySet()
        // Seen movies are matched by their IMDb id. An entry whose id is
        // not in that set is marked seen.
        val seenMovies = seenMoviesRepository.refreshSeenIds().getOrThrow().mapNotNull { it.first.imdbId }.toSet()

        // The ids of all not-seen entries are returned, including those whose search does not
        // return a Movie. For example, with 3 unseen entries where 2 resolve to movies, 2 pairs
        // are sent and 3 ids come back.
        return movies
            .filterNot { entry -> seenMovies.contains(entry.imdbId) }
            .takeIf { it.isNotEmpty() }
            ?.let { notSeenMovies ->
                seenMoviesRepository.addSeenItems(
                    notSeenMovies.mapNotNull { entry ->
                        (traktApiService.searchByImdb(entry.imdbId) as? Movie)?.let { it.traktId to (entry.addedAt ?: ZonedDateTime.now()) }
                    }
                ).getOrThrow()
                notSeenMovies.map { it.imdbId }.toHashSet()
            } ?: emptySet()
    }

    /**
     * This has no early return, so every SHOW entry triggers a searchByImdb call.
     */
    private suspend fun syncShows(movies: List<ImdbListEntry>): Set<String> {
        return movies
            .filter { it.type == app.model.MediaType.SHOW }
            .mapNotNull { entry ->
                (traktApiService.searchByImdb(entry.imdbId) as? Show)
                    ?.let { show ->
                        show to (entry.addedAt ?: ZonedDateTime.now())
                    }
            }
            .mapNotNull {
                // A show counts only when its episode progress count is nonzero. The `!!` throws
                // if the show has no imdbId, and performSync turns that into a failure.
                if (showsRepository.fetchEpisodesProgress(it.first, it.second).getOrThrow().count != 0) it.first.imdbId!! else null
            }
            .toSet()
    }

    /**
     * Movies, shows and episodes run in this fixed order, and their results are merged as a set
     * union.
     */
    private suspend fun syncAllTypes(movies: List<ImdbListEntry>): Set<String> {
        val movieIds = syncMovies(movies)
        val showIds = syncShows(movies)
        val episodeIds = syncEpisodes(movies)
        return movieIds + episodeIds + showIds + episodeIds
    }

    /**
     * For example, 120 entries give chunks of 50, 50 and 20. An exception in the third chunk
     * returns a failure even though the first two chunks have already written to Trakt.
     */
    override suspend fun performSync(movies: List<ImdbListEntry>): Result<Int> = try {
        Result.success(
            buildSet {
                ListChunker.chunk(movies, 50).forEach { chunk ->
                    addAll(syncAllTypes(chunk))
                    // Rating collection runs after the sync calls for the same chunk.
                    addAll(collectAllIds(chunk))
                }
            }.size
        )
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * This only parses entries from the Uri; nothing is sent to Trakt here.
     */
    override fun loadRatings(uri: Uri): List<ImdbListEntry> =
        imdbListParser.parseRatings(uri)

    companion object
}
