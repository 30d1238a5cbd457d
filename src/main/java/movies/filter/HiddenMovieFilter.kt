/*
 * Decides whether a movie passes by asking a callback-based repository whether it is hidden, with
 * the callback bridged into a coroutine. The access token is read on the main dispatcher before
 * the lookup, and the lookup needs that token.
 */
package movies.filter

import app.filter.MovieFilter
import app.model.HiddenStatus
import app.model.TitleDetails
import app.lorlavo.support.ListCallback
import app.trakt.MovieListRepository
import app.trakt.TraktAuthRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import oauth.OAuthToken

class HiddenMovieFilter(
  private val traktStoreRepository: TraktAuthRepository,
  private val hiddenMoviesRepository: MovieListRepository
) : MovieFilter<TitleDetails> {
  override suspend fun check(movie: TitleDetails): Boolean = isMovieHidden(movie)

  // Passes the movie when there is no token or it is not hidden.
  suspend fun isMovieHidden(movie: TitleDetails): Boolean {
    val token = withContext(Dispatchers.Main) { traktStoreRepository.getAccessToken() } ?: return true
    return awaitHiddenStatus(movie, token) == HiddenStatus.NOT_HIDDEN
  }

  /**
   * Suspends until the repository calls back; if neither callback method runs, the caller stays
   * suspended.
   */
  private suspend fun awaitHiddenStatus(
    movie: TitleDetails,
    token: OAuthToken,
  ): HiddenStatus = suspendCoroutine { cont ->
    hiddenMoviesRepository.isHidden(
      token,
      movie,
      object : ListCallback<HiddenStatus> {
        override fun onError(error: Exception) {
          // A repository error comes out of check as an exception rather than as a false result.
          cont.resumeWithException(error)
        }

        override fun onSuccess(value: HiddenStatus) {
          cont.resume(value)
        }
      },
    )
  }
}
