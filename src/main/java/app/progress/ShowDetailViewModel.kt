/*
 * Builds the list of progress items for the user's watched shows by combining the watched-show
 * list with per-show watched progress, next-episode details and poster URL builders, each fetched
 * lazily and cached in maps keyed by show. Two collectors started in init drive it: the auth-state
 * one resets everything when not integrated, and the sync-time one reloads the show list after
 * each sync and loads progress for ended and canceled shows in parallel. Every change rebuilds the
 * whole list through buildItems and pushes it with setValue. Sets of in-flight shows keep the same
 * show from being fetched twice at once.
 */
package app.progress

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.model.Episode
import app.model.getShowCompletionPercent
import app.model.Show
import app.model.ShowWatchedProgress
import app.lorlavo.support.Result
import app.trakt.TraktAuthRepository
import app.trakt.TraktShowViewModel
import app.image.AltUrlBuilder as UrlBuilder
import images.ImageRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import movies.id.ShowKey

class ShowDetailViewModel(
    private val showsRepository: TraktShowViewModel,
    private val traktStoreRepository: TraktAuthRepository,
    private val mediaImageCache: ImageRepository,
    private val traktApiService: TraktApiService
) : ViewModel() {

    /**
     * Holds what the screen sees; it has no value until one of the collectors publishes.
     */
    private val stateLiveData = MutableLiveData<Result<List<ProgressItem>>>()
    /**
     * Null means signed in but no sync has delivered a list yet, so buildItems returns null;
     * Loading is set while not integrated.
     */
    private var state: Result<List<Show>>? = null

    private fun buildItems(): Result<List<ProgressItem>>? {
        val current = state ?: return null
        return when (current) {
            is Result.Success -> {
                // An ended or canceled show is dropped only when its progress has loaded and reads
                // 100 percent. For example, a canceled show at 100 disappears, while one whose
                // progress is missing or failed stays visible.
                val shows = current.result.mapNotNull { show ->
                    // Finished shows are hidden once fully watched
                    if (show.status == Show.Status.ENDED || show.status == Show.Status.CANCELED) {
                        val progress = progressByShow[show]
                        if (progress != null && progress.getShowCompletionPercent() == 100) return@mapNotNull null
                    }
                    show
                }
                val items = shows.map { show ->
                    ProgressItem(
                        show,
                        progressByShow[show],
                        seasonsByShow[show],
                        nextEpisodeByShow[show]
                    )
                }
                Result.Success(items)
            }
            // Non-success results carry no list, so only the type parameter changes.
            else -> @Suppress("UNCHECKED_CAST") (current as Result<List<ProgressItem>>)
        }
    }

    /**
     * A null value records an attempt that produced no progress; containsKey tells that apart from
     * a show never fetched, so failures are not retried until the caches are cleared.
     */
    private val progressByShow = mutableMapOf<Show, ShowWatchedProgress?>()
    private val loadingShows = mutableSetOf<Show>()

    private val nextEpisodeByShow = mutableMapOf<Show, Episode?>()

    private suspend fun loadProgress(show: Show) {
        // Returns before marking anything, so a later call can still load once a token exists.
        val token = traktStoreRepository.getAccessToken() ?: return
        if (progressByShow.containsKey(show)) return
        // add returns false when another coroutine is already loading this show.
        if (!loadingShows.add(show)) return

        // Any throw, including a failed cast of the response, is stored as null progress.
        val progress = try {
            traktApiService.fetchShowWatchedProgress(
                show.ids,
                token,
                false
            ) as ShowWatchedProgress
        } catch (e: Throwable) {
            null
        }

        progressByShow[show] = progress
        // Published before the episode fetch so fully watched finished shows drop out without
        // waiting.
        stateLiveData.setValue(buildItems())

        val next = progress?.nextEpisode
        if (next == null) {
            loadingShows.remove(show)
            return
        }

        val nextEpisode = try {
            traktApiService.getEpisode(ShowKey(show.ids.id), next.season, next.number, "full")
        } catch (e: Throwable) {
            null
        }

        nextEpisodeByShow[show] = nextEpisode
        // A missing episode changes nothing visible, so the list is only republished when one was
        // found.
        if (nextEpisode != null) {
            stateLiveData.setValue(buildItems())
        }
        loadingShows.remove(show)
    }

    /**
     * Read-only view of the state; a null value is possible after sign-in, before the first sync.
     */
    fun getItemsLiveData() = stateLiveData as LiveData<Result<List<ProgressItem>>?>

    /**
     * Does nothing if progress for the show is already cached, since loadProgress returns early.
     */
    fun refreshShow(show: Show) = viewModelScope.launch { loadProgress(show) }

    private fun observeWatchedShows() = viewModelScope.launch {
        showsRepository
            .lastSyncedTime
            .asFlow()
            .collect {
                // Sync events while not integrated are ignored, leaving the Loading state set by
                // the auth collector.
                if (traktStoreRepository.getAuthStateFlow().value !is TraktAuthRepository.AuthState.Integrated) return@collect
                // Poster data in seasonsByShow is kept across syncs; only progress and episode
                // caches are reset.
                progressByShow.clear()
                loadingShows.clear()
                nextEpisodeByShow.clear()
                state = showsRepository.fetchWatchedShows().let {
                    when (it) {
                        is Result.Success -> {
                            // Only the first element of each pair from the repository is kept.
                            Result.Success(it.result.map { it.first })
                        }
                        else -> {
                            @Suppress("UNCHECKED_CAST")
                            it as Result<List<Show>>
                        }
                    }
                }

                // Load progress of ended and canceled shows in parallel
                val jobs = mutableListOf<Job>()
                val shows = (state as? Result.Success)?.result.orEmpty()
                shows.forEach { show ->
                    if (show.status == Show.Status.ENDED || show.status == Show.Status.CANCELED) {
                        // Child launches run concurrently, each republishing partial lists as its
                        // progress arrives.
                        jobs += launch { loadProgress(show) }
                    }
                }

                // Waits for all progress loads so the final publish reflects every finished show's
                // completion.
                jobs.forEach { it.join() }

                // Also publishes when there are no finished shows or the fetch failed.
                stateLiveData.setValue(buildItems())
            }
    }

    private fun observeAuthState() = viewModelScope.launch {
        traktStoreRepository
            .getAuthStateFlow()
            .collect { authState ->
                when (authState) {
                    is TraktAuthRepository.AuthState.Integrated -> {
                        state = null
                    }
                    else -> {
                        // Not integrated clears every cache, posters included, so a new account
                        // starts empty.
                        state = Result.Loading()
                        progressByShow.clear()
                        loadingShows.clear()
                        nextEpisodeByShow.clear()
                        seasonsByShow.clear()
                        pendingShows.clear()
                    }
                }
                stateLiveData.setValue(buildItems())
            }
    }

    /**
     * Poster URL builders per show; containsKey marks a fetch that already ran, even with a null
     * value.
     */
    private val seasonsByShow = HashMap<Show, List<UrlBuilder>?>()
    private val pendingShows = HashSet<Show>()

    init {
        observeAuthState()
        observeWatchedShows()
    }

    /**
     * Called per item. It returns at once when posters for the show are cached or already being
     * fetched.
     */
    fun loadImage(item: ProgressItem) = viewModelScope.launch {
        if (seasonsByShow.containsKey(item.show)) return@launch
        if (!pendingShows.add(item.show)) return@launch

        val images = mediaImageCache.fetchImages(item.show)

        seasonsByShow[item.show] = images.posterUrlBuilders

        stateLiveData.setValue(buildItems())
        pendingShows.remove(item.show)
    }

    /**
     * Ignores modelClass and always builds a ShowDetailViewModel from the service locator's
     * singletons.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val locator = ServiceLocator.instance
            return ShowDetailViewModel(
                locator.syncManager,
                locator.remoteRepository,
                locator.configStore,
                TraktClientHolder.instance.service
            ) as T
        }
    }
}
