/*
 * Keeps an in-memory copy of the user's hidden movie list from the Trakt API and answers add,
 * remove and hidden-status requests from it. load() fills the list and an id set on first use and
 * serves the copy after that. Each public action launches on mainScope, loads through that cache,
 * makes at most one API call, updates both collections and reports to the callback. clear() drops
 * the copy so the next load fetches again.
 */
package app.trakt

import app.auth.BearerBodyCall
import app.auth.TraktApiService
import app.model.HiddenStatus
import app.model.TitleDetails
import app.lorlavo.support.ActionCallback
import app.lorlavo.support.ListCallback
import app.lorlavo.support.Result
import app.lorlavo.support.getOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import oauth.OAuthToken

class MovieListRepository(
    private val traktStoreRepository: TraktAuthRepository,
    private val traktApiService: TraktApiService,
    private val mainScope: CoroutineScope = MainScope()
) {

    private var movieList: MutableList<TitleDetails>? = null
    /**
     * Holds the trakt ids of movieList so isHidden can look them up by id; both stay null until a
     * load succeeds and return to null after clear().
     */
    private var movieIds: MutableSet<Int>? = null

    fun clear() {
        movieList = null
        movieIds = null
    }

    suspend fun load(): Result<List<TitleDetails>> {
        // With no token it returns Loading and leaves the cache untouched, without fetching.
        val accessToken = traktStoreRepository.getAccessToken() ?: return Result.Loading()

        // A cached list is returned as is, so additions and removals made since the fetch are
        // already included.
        return movieList?.let { Result.Success(it) } ?: try {
            @Suppress("UNCHECKED_CAST")
            val list = traktApiService.fetchAllPages(accessToken) as List<TitleDetails>

            movieList = list.toMutableList()
            // Duplicate ids in the fetched pages collapse to one entry in the set.
            movieIds = list.map { it.traktId.id }.toMutableSet()

            Result.Success(list)
        } catch (error: Exception) {
            Result.Error(error)
        }
    }

    fun addToWatchlist(traktAccessToken: OAuthToken, movie: TitleDetails, listener: ActionCallback) {
        mainScope.launch {
            try {
                // The check uses TitleDetails equality on the list, so a movie already present
                // reports success without any API call.
                if (load().getOrThrow().contains(movie)) {
                    listener.onSuccess()
                    return@launch
                }

                traktApiService.hideMovies(listOf(movie.traktId), traktAccessToken)

                // The safe calls skip the update if clear() reset the cache while the request was
                // suspended.
                movieList?.add(movie)
                movieIds?.add(movie.traktId.id)

                listener.onSuccess()
            } catch (error: Exception) {
                listener.onError(error)
            }
        }
    }

    fun removeFromWatchlist(traktAccessToken: OAuthToken, movie: TitleDetails, listener: ActionCallback) {
        mainScope.launch {
            try {
                // Removal is idempotent: a movie not in the list reports success without a
                // request.
                if (!load().getOrThrow().contains(movie)) {
                    listener.onSuccess()
                    return@launch
                }

                BearerBodyCall(traktApiService, movie.traktId, traktAccessToken)()

                movieList?.remove(movie)
                movieIds?.remove(movie.traktId.id)

                listener.onSuccess()
            } catch (error: Exception) {
                listener.onError(error)
            }
        }
    }

    fun isHidden(traktAccessToken: OAuthToken, movie: TitleDetails, listener: ListCallback<HiddenStatus>) {
        mainScope.launch {
            try {
                load().getOrThrow()

                // Status is decided by trakt id rather than whole-object equality, so a
                // TitleDetails with other fields but the same id counts as HIDDEN.
                listener.onSuccess(
                    if (movieIds?.contains(movie.traktId.id) == true) HiddenStatus.HIDDEN else HiddenStatus.NOT_HIDDEN
                )
            } catch (error: Exception) {
                listener.onError(error)
            }
        }
    }

}
