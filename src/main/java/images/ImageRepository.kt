/*
 * Fetches images from two injected services, turning each exception a service call throws into an
 * empty value or a Result.failure. fetchImages picks a path by runtime type: TitleDetails tries
 * the first service and then the fanart one, while Show makes a single lookup. The other open
 * methods each wrap one call, and those keyed by a nullable id return an empty success when it is
 * null.
 */
package images

import app.model.Episode
import app.model.Medium
import app.model.Show
import app.model.TitleDetails
import app.tmdb.model.TraktDataSource
import app.url.StillUrlBuilder
import fanart.FanartApiService

open class ImageRepository(
    private val tmdbApiService: TraktDataSource,
    private val fanartApiService: FanartApiService
) {
    private suspend fun fetchEpisodeImages(media: Show): ImageData {
        // Without a tmdbId no call is made and both lists are empty.
        val tmdbId = media.tmdbId ?: return ImageData(listOf(), listOf())
        return try {
            tmdbApiService.fetchDetails(tmdbId)
        } catch (e: Exception) {
            ImageData(listOf(), listOf())
        }
    }

    // Falls back to fanart when the TMDB lookup fails.
    private suspend fun fetchShowImages(media: TitleDetails): Result<ImageData> =
        try {
            Result.success(tmdbApiService.fetchSummary(media.tmdbId))
        } catch (e: Exception) {
            try {
                Result.success(fanartApiService.fetchImagesByTmdbId(media.tmdbId))
            } catch (e: Exception) {
                // Only the fanart exception is kept; the first one is dropped.
                Result.failure(e)
            }
        }

    open suspend fun fetchImages(mediaObject: Medium): ImageData {
        // A failed show lookup degrades to empty lists, so the else branch is the only source of
        // an exception here.
        val result = when (mediaObject) {
            is TitleDetails ->
                fetchShowImages(mediaObject).getOrDefault(ImageData(listOf(), listOf()))
            is Show ->
                fetchEpisodeImages(mediaObject)
            else -> throw RuntimeException("Unhandled object ${mediaObject::class.java.simpleName}")
        }

        return result
    }

    open suspend fun fetchSeasonImages(
        tmdbId: Int,
        identifier: Episode
    ): List<StillUrlBuilder> {

        // Any failure yields an empty list, which callers cannot tell apart from a season with no
        // stills.
        return try {
            tmdbApiService.fetchItemsByIds(tmdbId, identifier.season, identifier.number)
        } catch (e: Exception) {
            listOf()
        }
    }

    open suspend fun fetchTmdbGallery(mediaId: Int) =
        try {
            Result.success(tmdbApiService.fetchWatchlist(mediaId))
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * A missing tvdbId counts as success with an empty map, not as a failure.
     */
    open suspend fun fetchFanartImages(mediaObject: Show) =
        mediaObject.tvdbId
            ?.let {
                try {
                    Result.success(fanartApiService.fetchImagesByTvdbId(it))
                } catch (e: Exception) {
                    Result.failure(e)
                }
            } ?: Result.success(emptyMap())

    open suspend fun fetchTmdbSeasonPosters(mediaObject: Show, seasonNumber: Int) =
        mediaObject.tmdbId?.let {
            try {
                Result.success(tmdbApiService.fetchPagedList(it, seasonNumber))
            } catch (e: Exception) {
                Result.failure(e)
            }
        } ?: Result.success(listOf())

    open suspend fun fetchTmdbShowImages(mediaId: Int) =
        try {
            Result.success(tmdbApiService.fetchCollection(mediaId))
        } catch (e: Exception) {
            Result.failure(e)
        }
}
