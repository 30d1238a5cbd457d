/*
 * Watches the Trakt auth state and, once integrated, fetches today's show and movie calendars in
 * parallel, then publishes a list of upcoming items sorted by release date through LiveData. The
 * list is published twice: first without posters, then again after poster URL builders are fetched
 * into a map keyed by medium. The two fetch results are kept in fields so the build step can read
 * them once both fetches finish. Any auth state other than Integrated publishes Loading.
 */
package trakt.sync

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.model.CalendarMovie
import app.model.CalendarShow
import app.lorlavo.support.Result
import app.trakt.TraktAuthRepository
import app.image.AltUrlBuilder
import app.model.Medium
import images.ImageRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import oauth.OAuthToken

class SyncViewModel(
        private val traktApiService: TraktApiService,
        private val traktStoreRepository: TraktAuthRepository,
        private val mediaImageCache: ImageRepository
) : ViewModel() {
    /**
     * Filled by fetchImages and read by buildUpcomingItems. A medium with no poster maps to null,
     * and a medium never fetched is absent, so both give a null poster.
     */
    private val images = HashMap<Medium, AltUrlBuilder?>()

    private val resultsLiveData: MutableLiveData<Result<List<UpcomingItem>>> = MutableLiveData()
    val results: LiveData<Result<List<UpcomingItem>>>
    get() = resultsLiveData

    /**
     * Stays null until the first fetch. A failed fetch keeps its exception here so
     * buildUpcomingItems can report it.
     */
    private var moviesResult: kotlin.Result<List<CalendarMovie>>? = null
    private var showsResult: kotlin.Result<List<CalendarShow>>? = null

    init {
        viewModelScope.launch {
            // Each emission of the auth flow runs this block again, so every Integrated state
            // refetches both calendars and overwrites the fields.
            traktStoreRepository.getAuthStateFlow().collect { state ->
                if (state is TraktAuthRepository.AuthState.Integrated) {
                    // The two requests run concurrently. Each fetch catches its own exception, so
                    // one failing request neither cancels the other nor throws out of awaitAll.
                    listOf(
                            async { fetchShows(state.accessToken) },
                            async { fetchMovies(state.accessToken) }
                    ).awaitAll()

                    // This first emission carries no posters from this round, so the items can
                    // appear before any image request finishes.
                    resultsLiveData.value = buildUpcomingItems()
                    fetchImages()
                    // The list is built again so the items pick up the posters now stored in the
                    // images map.
                    resultsLiveData.value = buildUpcomingItems()
                } else {
                    resultsLiveData.value = Result.Loading()
                }
            }
        }
    }

    private suspend fun fetchMovies(accessToken: OAuthToken) {
        moviesResult = try {
            kotlin.Result.success(traktApiService.fetchTodayCalendar(accessToken))
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    private suspend fun fetchShows(accessToken: OAuthToken) {
        showsResult = try {
            kotlin.Result.success(traktApiService.fetchTodayShowCalendar(accessToken))
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    private suspend fun fetchImages() {
        // Shows without a tmdbId are skipped and keep a null poster, while every movie is fetched.
        showsResult?.getOrNull()?.forEach { calendarShow ->
            if (calendarShow.show.tmdbId != null) {
                images[calendarShow.show] =
                        mediaImageCache.fetchImages(calendarShow.show).posterUrlBuilders.firstOrNull()
            }
        }

        moviesResult?.getOrNull()?.forEach { calendarMovie ->
            images[calendarMovie.movie] =
                    mediaImageCache.fetchImages(calendarMovie.movie).posterUrlBuilders.firstOrNull()
        }
    }

    private fun buildUpcomingItems(): Result<List<UpcomingItem>> {
        return try {
            // getOrThrow rethrows a stored failure, so the whole result becomes Error even if the
            // other list loaded. A null field becomes an empty list.
            val moviesProcessed = moviesResult?.getOrThrow().orEmpty()
            val showsProcessed = showsResult?.getOrThrow().orEmpty()
            val combined = ArrayList<UpcomingItem>(moviesProcessed.size.plus(showsProcessed.size))
            moviesProcessed.forEach { calendarMovie ->
                combined.add(
                        UpcomingItem.Movie(
                                movie = calendarMovie.movie,
                                releaseDate = calendarMovie.released,
                                poster = images[calendarMovie.movie]
                        )
                )
            }
            showsProcessed.forEach { calendarShow ->
                combined.add(
                        UpcomingItem.Episode(
                                episode = calendarShow.episode,
                                show = calendarShow.show,
                                poster = images[calendarShow.show],
                                releaseDate = calendarShow.firstAired
                        )
                )
            }
            // Movies are added before episodes. sortedWith is stable, so items with equal dates
            // keep that order.
            Result.Success(result = combined.sortedWith(TimeComparator()))
        } catch (e: Exception) {
            Result.Error(error = e)
        }
    }

    class TimeComparator : Comparator<UpcomingItem> {
        override fun compare(lhs: UpcomingItem?, rhs: UpcomingItem?): Int {
            // compareValues places a null release date before any non-null date.
            return compareValues(lhs?.releaseDate, rhs?.releaseDate)
        }
    }

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            ServiceLocator.instance.let {
                // The unchecked cast means this always returns a SyncViewModel, whatever
                // modelClass asks for.
                return SyncViewModel(
                        traktApiService = TraktClientHolder.instance.service,
                        traktStoreRepository = it.remoteRepository,
                        mediaImageCache = it.configStore
                ) as T
            }
        }
    }
}
