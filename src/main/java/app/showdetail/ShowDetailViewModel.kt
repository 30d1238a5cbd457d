/*
 * Builds the LiveData streams for a show detail screen from one show, an auth repository, a Trakt
 * API service and an image repository. It loads an episode, a season next episode and a
 * watched-progress next episode, and turns each into a display title. The title can be translated
 * according to a query string. For the episode sources it also gives the first still image. The
 * next-episode stream is fetched again whenever the auth state or the last sync time emits, while
 * the episode and season streams run their single API call when first observed.
 */
package app.showdetail

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.model.Episode
import app.model.ShowWatchedProgress
import app.url.StillUrlBuilder
import movies.id.ShowKey
import app.model.Show
import app.lorlavo.support.Result
import app.trakt.TraktAuthRepository
import app.trakt.TraktShowViewModel
import app.trakt.TraktAuthRepository.AuthState
import images.ImageRepository
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class ShowDetailViewModel(
    private val show: Show,
    private val mediaImageCache: ImageRepository,
    private val traktStore: TraktAuthRepository,
    private val traktApi: TraktApiService,
    showsRepository: TraktShowViewModel
) : ViewModel() {


    /**
     * Holds the constructor show so that showInfo's switchMap has a value to react to; it is set
     * once in init.
     */
    private val showData = MutableLiveData<Show>()

    /**
     * A one-element flow, so each map below performs its API call once per collection by
     * asLiveData, with failures wrapped rather than thrown.
     */
    private val showFlow = flowOf(show)

    /**
     * Carries Loading when there is no integrated access token, Success with a possibly null
     * episode, or Error from the fetch.
     */
    private val nextEpisodeResult = MediatorLiveData<Result<*>>()

    private val episodeDetails = MediatorLiveData<String>()

    private val episodeProgress = MediatorLiveData<String>()

    private val showProgress = MediatorLiveData<String>()

    private val episodeResult = showFlow.map {
        try {
            kotlin.Result.success(traktApi.fetchDetailsById(it.traktId) as Episode?)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }.asLiveData()

    private val seasonResult = showFlow.map {
        try {
            kotlin.Result.success(traktApi.getNextEpisode(ShowKey(it.traktId.id)))
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }.asLiveData()


    /**
     * Declared above init because the init block registers it as a source; a property declared
     * after init would still be null there.
     */
    private val query = kotlin.run {
        MutableLiveData<String>()
    }

    init {

        showData.value = show

        // Either source emitting re-runs the fetch, so logging in or a new sync refreshes the next
        // episode while this mediator is observed.
        nextEpisodeResult.addSource(traktStore.getAuthLiveData()) {
            fetchEpisodeDetails()
        }

        nextEpisodeResult.addSource(showsRepository.lastSyncedTime) {
            fetchEpisodeDetails()
        }

        // Each text mediator listens to its episode source and to query, so a change to either
        // republishes the title.
        episodeDetails.addSource(nextEpisodeResult) {
            updateEpisodeDetails()
        }
        episodeDetails.addSource(query) {
            updateEpisodeDetails()
        }

        episodeProgress.addSource(episodeResult) {
            updateEpisodeProgress()
        }
        episodeProgress.addSource(query) {
            updateEpisodeProgress()
        }

        showProgress.addSource(seasonResult) {
            updateSeasonProgress()
        }
        showProgress.addSource(query) {
            updateSeasonProgress()
        }
    }

    /**
     * Declared after init, so showData already holds the show when this switchMap is built; the
     * coroutine later fills the inner LiveData with the play count or null.
     */
    private val showInfo: LiveData<Int?> = showData.switchMap { myShow ->
        MutableLiveData<Int?>().also { result ->
            viewModelScope.launch {
                loadWatchCount(result, myShow)
            }
        }
    }

    /**
     * Null episode or null query clears the target. A query equal to the show slug publishes the
     * plain title synchronously; any other query starts an asynchronous translation lookup
     * instead.
     */
    private fun publishEpisode(
        target: MutableLiveData<String>,
        episode: Episode?,
        q: String?
    ) {
        if (episode == null || q == null) {
            target.value = null
            return
        }

        if (show.slug != q) {
            viewModelScope.launch {
                loadEpisodeByTitle(target, episode, q)
            }
            return
        }
        target.value = episode.title
    }

    /**
     * Any throwable, including a null translation hitting the non-null assertion, gives null, and
     * the plain episode title is posted instead.
     */
    private suspend fun loadEpisodeByTitle(
        target: MutableLiveData<String>,
        episode: Episode,
        q: String
    ) {
        val title = try {
            val translations = traktApi.fetchTranslation(
                show.traktId,
                episode.season,
                episode.number,
                q
            )
            translations!!.title
        } catch (e: Throwable) {
            null
        }
        target.postValue(title ?: episode.title)
    }

    private fun updateEpisodeProgress() {
        publishEpisode(episodeProgress, episodeResult.value?.getOrNull(), q = query.value)
    }

    /**
     * Reads the auth value with a non-null assertion, so the auth LiveData must already hold a
     * value when either source fires.
     */
    private fun fetchEpisodeDetails() {
        val accessToken =
            (traktStore.getAuthLiveData().value!! as? AuthState.Integrated)?.accessToken?.let { token ->
                token
            }
        if (accessToken == null) {
            nextEpisodeResult.value = Result.Loading()
            return
        }
        viewModelScope.launch {
            nextEpisodeResult.postValue(
                try {
                    // The progress call is made with the access token and false; its next episode,
                    // when present, is then fetched in full by season and number.
                    val showProgress = traktApi.fetchShowWatchedProgress(show.traktId, accessToken, false) as ShowWatchedProgress
                    val nextEpisode = showProgress.nextEpisode
                    if (nextEpisode == null) {
                        Result.Success(null)
                    } else {
                        val result = traktApi.getEpisode(ShowKey(show.traktId.id), nextEpisode.season, nextEpisode.number, "full")
                        Result.Success(result)
                    }
                } catch (e: Exception) {
                    Result.Error(e)
                }
            )
        }
    }

    /**
     * Only a Success result yields an episode here; Loading and Error publish null.
     */
    private fun updateEpisodeDetails() {
        val myNextEpisode = nextEpisodeResult.value
        publishEpisode(
            episodeDetails,
            (myNextEpisode as? Result.Success<Episode>)?.result,
            query.value
        )
    }

    private fun updateSeasonProgress() {
        val myNextEpisode = seasonResult.value?.getOrNull()
        publishEpisode(showProgress, myNextEpisode, q = query.value)
    }

    // Maps each episode result to the first image of that episode.
    private fun <T> episodeImage(source: LiveData<kotlin.Result<T>>): LiveData<StillUrlBuilder?> {
        return source.switchMap { loadEpisodeImage(it) }
    }

    /**
     * Without an episode or a TMDB id the image is set to null at once; otherwise it stays empty
     * until the season images arrive and the first one, or null, is posted.
     */
    private fun loadEpisodeImage(result: kotlin.Result<*>): LiveData<StillUrlBuilder?> {
        val image = MutableLiveData<StillUrlBuilder?>()
        val myNextEpisode = result.getOrNull() as Episode?
        if (myNextEpisode != null && show.tmdbId != null) {
            viewModelScope.launch {
                loadEpisodeList(myNextEpisode, image)
            }
            return image
        }
        image.value = null
        return image
    }

    private suspend fun loadEpisodeList(
        myNextEpisode: Episode,
        episodeImage: MutableLiveData<StillUrlBuilder?>
    ) {
        val images = mediaImageCache.fetchSeasonImages(show.tmdbId!!, myNextEpisode)
        episodeImage.postValue(images.firstOrNull())
    }

    /**
     * Any exception from the count call leaves the result null.
     */
    private suspend fun loadWatchCount(
        result: MutableLiveData<Int?>,
        myShow: Show
    ) {
        val plays = try {
            traktApi.fetchCount(myShow.traktId.id) as Int?
        } catch (t: Exception) {
            null
        }
        result.value = plays
    }

    /**
     * Maps the app Result onto kotlin.Result so it can feed episodeImage: Loading becomes
     * success(null), which leads to a null image, and Error becomes failure, which also gives null
     * because getOrNull drops it.
     */
    private fun wrapResult(myNextEpisode: Result<*>): LiveData<kotlin.Result<Any?>> {
        val kc = MutableLiveData<kotlin.Result<Any?>>()
        val value: kotlin.Result<Any?> = when (myNextEpisode) {
            is Result.Success<*> -> kotlin.Result.success(myNextEpisode.result)
            is Result.Loading -> kotlin.Result.success(null)
            is Result.Error -> kotlin.Result.failure(myNextEpisode.error)
        }
        kc.value = value
        return kc
    }

    fun getQuery(): String? = query.value

    @MainThread
    fun getEpisodeResult(): LiveData<kotlin.Result<app.model.Episode?>> {
        return episodeResult
    }

    @MainThread
    fun getEpisodeResultTransformed(): LiveData<StillUrlBuilder?> {
        return episodeImage(episodeResult)
    }

    @MainThread
    fun getEpisodeProgress(): LiveData<String> {
        return episodeProgress
    }

    @MainThread
    fun getNextEpisodeResult(): LiveData<Result<*>> {
        return nextEpisodeResult
    }

    /**
     * The image is looked up again each time nextEpisodeResult emits, for example after an auth
     * change triggers a refetch.
     */
    @MainThread
    fun getNextEpisodeResultTransformed(): LiveData<StillUrlBuilder?> {
        return episodeImage(nextEpisodeResult.switchMap { myNextEpisode ->
            wrapResult(myNextEpisode)
        })
    }

    @MainThread
    fun getEpisodeDetails(): LiveData<String> = episodeDetails


    @MainThread
    fun getSeasonResult(): LiveData<kotlin.Result<Episode?>> = seasonResult


    @MainThread
    fun getSeasonResultTransformed(): LiveData<StillUrlBuilder?> {
        return episodeImage(seasonResult)
    }

    @MainThread
    fun getShowProgress(): LiveData<String> = showProgress

    @MainThread
    fun getShowInfo(): LiveData<Int?> = showInfo


    class ShowDetailViewModelFactory(
        private val show: Show,
        private val mediaImageCache: ImageRepository,
        private val traktStoreRepository: TraktAuthRepository,
        private val showsRepository: TraktShowViewModel
    ) :
        ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a ShowDetailViewModel with the service from
         * TraktClientHolder; the unchecked cast assumes the caller asked for that class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ShowDetailViewModel(
                show,
                mediaImageCache,
                traktStoreRepository,
                TraktClientHolder.service,
                showsRepository
            ) as T
        }
    }

    /**
     * Uses setValue, so it must be called on the main thread; the new value republishes all three
     * title streams.
     */
    fun setQuery(myQuery: String) {
        query.value = myQuery
    }
}
