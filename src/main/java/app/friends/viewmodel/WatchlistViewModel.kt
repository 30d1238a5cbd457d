/*
 * Holds one user's watchlist for the UI and fills in poster URLs for each title on demand.
 * loadWatchlist fetches entries and publishes Success or Error through the LiveData. loadPosters
 * fetches one title's images, caches them in a shared map and patches published entries that still
 * lack posters. Entries built after a poster fetch read the cache when they are created, so the
 * two paths may finish in either order.
 */
package app.friends.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.TitleDetails
import app.model.TraktUser
import app.trakt.FriendsRepository
import app.trakt.FriendsRepository.ListResult
import images.ImageRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WatchlistViewModel(
    private val friendsRepository: FriendsRepository,
    private val mediaImageCache: ImageRepository,
    private val user: TraktUser
) : ViewModel() {

    private val state = MutableLiveData<WatchlistState>()
    private val postersByMovie = ConcurrentHashMap<TitleDetails, List<PosterUrlBuilder>>()
    /**
     * Titles with a poster fetch in flight, so a title is never fetched twice at once.
     */
    private val pendingMovies = hashSetOf<TitleDetails>()

    init {
        // Observers see null until the first load result arrives.
        state.value = null
        loadWatchlist()
    }

    fun getState(): LiveData<WatchlistState> = state

    fun loadWatchlist(): Job = viewModelScope.launch {
        val watchlistResult = friendsRepository.getWatchlistEntries(user)
        when (watchlistResult) {
            is ListResult.Success -> {
                val watchlistEntries = withContext(Dispatchers.Default) {
                    // Titles already in the cache get their posters here; the rest get null and
                    // are filled later by loadPosters.
                    watchlistResult.watchlist.map { WatchlistEntry(it, postersByMovie[it]) }
                }
                state.value = WatchlistState.Success(watchlistEntries)
            }
            is ListResult.Failure -> {
                state.value = WatchlistState.Error(watchlistResult.error)
            }
        }
    }

    fun loadPosters(movie: TitleDetails) {
        // add returns false for a title already pending, which blocks a duplicate launch.
        if (!postersByMovie.containsKey(movie) && pendingMovies.add(movie)) {
            viewModelScope.launch {
                val images = mediaImageCache.fetchImages(movie)
                val posterUrls = images.posterUrlBuilders
                // The cache is written before the pending mark is cleared, so a repeat call always
                // finds the title in one of the two.
                postersByMovie[movie] = posterUrls
                pendingMovies -= movie

                // Fill in posters for entries that do not have them yet
                when (val currentState = state.value) {
                    is WatchlistState.Success -> {
                        // Only null-poster entries are rebuilt; an entry for another uncached
                        // title stays null because the map has no value for it.
                        val updatedWatchlist = currentState.watchlist.map {
                            if (it.posters == null) WatchlistEntry(it.movie, postersByMovie[it.movie]) else it
                        }
                        state.value = WatchlistState.Success(updatedWatchlist)
                    }
                    else -> {}
                }
            }
        }
    }

    sealed class WatchlistState {
        class Success(val watchlist: List<WatchlistEntry>) : WatchlistState()
        class Error(val error: Exception) : WatchlistState()
    }

    data class WatchlistEntry(val movie: TitleDetails, val posters: List<PosterUrlBuilder>?)

    class WatchlistViewModelFactory(
        private val friendsRepository: FriendsRepository,
        private val mediaImageCache: ImageRepository,
        private val traktUser: TraktUser
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, so every request gets a WatchlistViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = WatchlistViewModel(
            friendsRepository, mediaImageCache, traktUser
        ) as T
    }
}
