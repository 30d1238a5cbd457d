/*
 * Exposes three read-only LiveData streams that are filled once, when the view model is created: a
 * backdrop from the first popular movie that has one, a backdrop from the first popular show that
 * has one, and a list of custom lists ordered by likes. The init block starts the three loads as
 * sibling coroutines in viewModelScope, so each LiveData updates when its own load finishes. The
 * nested Factory builds the view model from the same three dependencies.
 */
package app.mitavel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.image.ImageUrlProvider
import app.media.PopularMoviesParams
import app.media.PopularShowsParams
import app.model.CustomList
import app.model.ItemsWithPaging
import app.model.Medium
import app.trakt.MitaVel
import images.ImageRepository
import kotlinx.coroutines.launch

class MitaVelViewModel(
    private val mediaImageCache: ImageRepository,
    private val traktApiService: TraktApiService,
    private val mitaVelRepository: MitaVel
) : ViewModel() {

    /**
     * Custom getters read the private fields only when called, so declaring them above those
     * fields is fine.
     */
    val trending: LiveData<Result<List<CustomList>>> get() = trendingLive

    val listsLiveData: LiveData<ImageUrlProvider?> get() = listsLive
    val mediaLiveData: LiveData<ImageUrlProvider?> get() = mediaLive

    private val listsLive = MutableLiveData<ImageUrlProvider?>()
    private val mediaLive = MutableLiveData<ImageUrlProvider?>()
    private val trendingLive = MutableLiveData<Result<List<CustomList>>>()

    init {
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so setting value directly is allowed;
            // the lists stream gets the movie backdrop and the media stream the show backdrop.
            launch { listsLive.value = loadMediaImages() }
            launch { mediaLive.value = loadTrending() }
            launch { trendingLive.value = fetchMitaVel() }
        }
    }

    /**
     * Result.map sorts only a successful result, and a failure passes through unchanged to
     * trendingLive.
     */
    private suspend fun fetchMitaVel() =
        mitaVelRepository.loadMitaVel().map { it.sortedWith(DescendingRatingComparator()) }

    private suspend fun loadMediaImages(): ImageUrlProvider? {
        // A failed request becomes an empty list, so the method returns null instead of throwing,
        // but errors from fetchImages are not caught.
        val items = try {
            (traktApiService.fetchPopularMovies(PopularMoviesParams(page = 1)) as ItemsWithPaging<Medium>).items
        } catch (e: Exception) {
            emptyList()
        }

        // First backdrop of the first item that has any.
        for (item in items) {
            val images = mediaImageCache.fetchImages(item)
            if (images.backdropUrlBuilders.isNotEmpty()) {
                return images.backdropUrlBuilders.firstOrNull()
            }
        }
        return null
    }

    private suspend fun loadTrending(): ImageUrlProvider? {
        val items = try {
            (traktApiService.fetchPagedMedia(PopularShowsParams(page = 1)) as ItemsWithPaging<Medium>).items
        } catch (e: Exception) {
            emptyList()
        }

        // First backdrop of the first item that has any.
        for (item in items) {
            val images = mediaImageCache.fetchImages(item)
            if (images.backdropUrlBuilders.isNotEmpty()) {
                return images.backdropUrlBuilders.firstOrNull()
            }
        }
        return null
    }

    class Factory(
        private val mediaImageCache: ImageRepository,
        private val traktApiService: TraktApiService,
        private val mitaVelRepository: MitaVel
    ) : ViewModelProvider.Factory {
        /**
         * Every modelClass gets a MitaVelViewModel, so the cast only holds when that class is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MitaVelViewModel(mediaImageCache, traktApiService, mitaVelRepository) as T
        }
    }

    private class DescendingRatingComparator : Comparator<CustomList> {
        /**
         * The arguments are swapped to sort in descending order, so likes of 3 and 10 come out as
         * 10, then 3.
         */
        override fun compare(a: CustomList, b: CustomList): Int = compareValues(b.likes, a.likes)
    }
}
