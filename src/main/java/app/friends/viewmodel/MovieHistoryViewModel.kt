/*
 * Builds a friend's watch history from fetched titles, their ratings and lazily loaded posters,
 * and publishes it as LiveData. Two coroutines in init fetch the items and the ratings separately.
 * Each of them, and every poster load, rebuilds the whole list from the current state, so the
 * result is complete whichever finishes last. The published value stays null until the items
 * arrive.
 */
package app.friends.viewmodel

import android.util.SparseIntArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.Medium
import app.model.TitleDetails
import app.model.TraktUser
import app.trakt.FriendsRepository
import images.ImageRepository
import java.time.ZonedDateTime
import kotlinx.coroutines.launch

class MovieHistoryViewModel(
    private val friendsRepository: FriendsRepository,
    private val mediaImageCache: ImageRepository,
    private val listId: Int,
    private val traktUser: TraktUser
) : ViewModel() {

    private val posterUrls = java.util.HashMap<Medium, List<PosterUrlBuilder?>?>()
    /**
     * This stays null until the item fetch finishes, and buildRecentlyWatched returns null while
     * it does.
     */
    private var cachedItems: Result<List<Pair<TitleDetails, ZonedDateTime>>>? = null
    private var ratings: SparseIntArray = SparseIntArray()

    private val results = MutableLiveData<Result<List<RecentlyWatchedItem>>?>()

    fun getResults(): LiveData<Result<List<RecentlyWatchedItem>>?> = results

    init {
        viewModelScope.launch {
            // The repository pairs arrive as (date, title) and are reordered to (title, date).
            cachedItems = friendsRepository.fetchDistinctItems(traktUser, listId)
                .map { items -> items.map { (watchedAt, movie) -> movie to watchedAt as ZonedDateTime } }
            results.value = buildRecentlyWatched()
        }

        viewModelScope.launch {
            // A failed ratings fetch falls back to an empty array, so the list still shows, with
            // every rating null.
            ratings = friendsRepository.fetchPairCounts(traktUser.slug).getOrNull() ?: SparseIntArray()
            results.value = buildRecentlyWatched()
        }
    }

    private fun buildRecentlyWatched(): Result<List<RecentlyWatchedItem>>? {
        return cachedItems?.map {
            it.map { (movie, date) ->
                val movieId = movie.traktId.id
                // -1 marks a missing rating. For example, id 42 with no entry gives null.
                var rating: Int? = ratings.get(movieId, -1)
                if (rating == -1) rating = null
                // A title whose poster has not loaded yet gets null builders until loadPosterUrl
                // fills them in.
                RecentlyWatchedItem(movie, date, posterUrls[movie], rating)
            }
        }
    }

    /**
     * Each call fetches the images for one medium, then republishes the whole list.
     */
    fun loadPosterUrl(medium: Medium) = viewModelScope.launch {
        val cachedImages = mediaImageCache.fetchImages(medium)
        posterUrls[medium] = cachedImages.posterUrlBuilders
        results.value = buildRecentlyWatched()
    }

    class ProfileViewModelFactory(
        private val friendsRepository: FriendsRepository,
        private val mediaImageCache: ImageRepository,
        private val listId: Int,
        private val traktUser: TraktUser
    ) :
        ViewModelProvider.Factory {
        /**
         * modelClass is ignored, and this always builds a MovieHistoryViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MovieHistoryViewModel(
                friendsRepository,
                mediaImageCache,
                listId,
                traktUser
            ) as T
        }
    }

}
