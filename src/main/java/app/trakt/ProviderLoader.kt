/*
 * Runs one concurrent lookup per movie id: it gets the media ids from the cache, then fetches a
 * user by their tvdbId. It returns movie-to-pair entries only for movies whose media ids were
 * found.
 */
package app.trakt

import app.model.MediaIds
import app.model.TraktUser
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import movies.id.NetflixMovieId

suspend fun loadProviders(
  movieIds: Collection<NetflixMovieId>,
  usersByIdCache: UsersByIdCache,
  userService: UserService,
): Map<NetflixMovieId, Pair<MediaIds, TraktUser?>> = coroutineScope {
  movieIds
    .map { movieId ->
      async {
        val mediaIds = usersByIdCache.getUserById(movieId.value).getOrNull()
        val uid = mediaIds?.tvdbId

        // A failed or missing tvdbId lookup still keeps the entry with a null user, while null
        // media ids are removed by the later filter.
        if (mediaIds == null || uid == null) {
          Triple(movieId, mediaIds, null)
        } else {
          val user = userService.getUser(uid).getOrNull()
          Triple(movieId, mediaIds, user)
        }
      }
    }
    .map { it.await() }
    .filter { it.second != null }
    .map { it.first to (it.second!! to it.third) }
    .toMap()
}
