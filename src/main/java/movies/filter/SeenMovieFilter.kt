/*
 * Passes a movie only when every user in the search options' exclusion list has NOT_SEEN status,
 * with one concurrent lookup per user.
 */
package movies.filter

import app.filter.MovieFilter
import app.model.SearchOptions
import app.model.SeenStatus
import app.model.TitleDetails
import app.trakt.TraktSeenRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class SeenMovieFilter(
  private val seenMoviesRepository: TraktSeenRepository,
  private val searchOptions: SearchOptions
) : MovieFilter<TitleDetails> {
  override suspend fun check(movie: TitleDetails): Boolean = isSeenAny(movie)

  // Passes the movie only when none of the excluded users has seen it.
  suspend fun isSeenAny(movie: TitleDetails): Boolean {
    val ids = searchOptions.excludeItemsSeenBy
    if (ids.isEmpty()) return true

    // A failed result maps to null and rejects the movie; all stops at the first rejection, but
    // coroutineScope still waits for every started lookup.
    return coroutineScope {
      ids
        .map { userSlug ->
          async {
            seenMoviesRepository.getSeenStatusForUser(userSlug, movie)
          }
        }
        .all { deferred ->
          deferred.await().getOrNull() == SeenStatus.NOT_SEEN
        }
    }
  }
}
