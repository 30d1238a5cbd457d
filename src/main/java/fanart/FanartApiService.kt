package fanart

import app.image.StaticBackdropUrl
import images.ImageData

/** Images from fanart.tv, where TMDB has none. */
interface FanartApiService {
    /** A movie's posters and backgrounds. */
    suspend fun fetchImagesByTmdbId(tmdbId: Int): ImageData

    /** A show's season pictures (landscape), for each season number. */
    suspend fun fetchImagesByTvdbId(tvdbId: Int): Map<Int, List<StaticBackdropUrl>>
}
