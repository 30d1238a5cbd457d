/*
 * Pages a list of media into adapter rows. While a page is being fetched, it shows twenty
 * placeholder items plus a loading row, then replaces them with the fetched media. Posters and
 * translations are fetched per medium on demand and cached in concurrent maps. Every change
 * rebuilds the whole list from pagesByIndex through getItems and publishes it on pagesLiveData.
 * mediaProvider must be set before start, and start is called again for each next page; it refuses
 * while a load is in flight or after the last page.
 */
package app.media2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.livedata.SingleLiveEvent
import app.model.Medium
import app.model.Show
import app.model.Translation
import app.model.TitleDetails
import app.image.AltUrlBuilder
import images.ImageRepository
import app.media3.AdapterObject
import greenbits.moviepal.ui.mediastrips.model.MediaProvider
import java.util.Collections
import java.util.HashSet
import java.util.SortedMap
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MediaPagingViewModel(
    private val imageCache: ImageRepository,
    private val traktApiService: TraktApiService,
    private val dummy: Medium
) : ViewModel() {
    /**
     * Guards start against overlapping loads; reset on the main thread once the fetch succeeds or
     * fails.
     */
    private var loading = false
    lateinit var mediaProvider: MediaProvider<Medium>

    private var reachedEnd = false
    private var currentPage = 0

    /**
     * Keyed by page number so getItems concatenates pages in order; always accessed inside
     * synchronized(pagesByIndex).
     */
    private val pagesByIndex: SortedMap<Int, List<AdapterObject>> = TreeMap()

    //cached medium/image mapping
    private val mediaItems: ConcurrentHashMap<Medium, List<AltUrlBuilder>> = ConcurrentHashMap()
    /**
     * Media whose poster fetch is in flight; add returns false for a duplicate, so each medium
     * gets one fetch at a time.
     */
    private val pendingMedia: MutableSet<Medium> = Collections.synchronizedSet(HashSet())

    /**
     * Any stored entry, even Translation.EMPTY after a failure, marks the medium as done until
     * setLanguage clears the map.
     */
    private val mediaStates: ConcurrentHashMap<Medium, Translation?> = ConcurrentHashMap()
    private val pendingFilterMedia: MutableSet<Medium> = Collections.synchronizedSet(HashSet())

    private val errors = SingleLiveEvent<Throwable>()
    //tracking loaded pages to avoid popping up errors for pages that were already loaded
    private val loadedPages: ConcurrentSkipListSet<Int> = ConcurrentSkipListSet()

    private var language: String = ""

    val errorsFlow: LiveData<Throwable>
        get() = errors

    val firstPage: Int
        get() = 0

    companion object MediaPagingData

    /**
     * Shared placeholder row; getItems lets repeats of dummy through its duplicate check.
     */
    private val dummyItem = AdapterObject.MediaWithPoster(dummy, Translation.EMPTY, null)

    /**
     * SupervisorJob keeps one failing fetch from cancelling the others; the scope is cancelled in
     * onCleared.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())
    private val pagesLiveData = MutableLiveData<List<AdapterObject>>()

    /**
     * Seeds page 1 with twenty placeholders so the list is not empty before the first fetch; the
     * real page 1 later overwrites this entry.
     */
    init {
        val items = synchronized(pagesByIndex) {
            pagesByIndex[1] = (0 until 20).map { dummyItem }
            getItems()
        }
        pagesLiveData.value = items
    }

    val pagesFlow: LiveData<List<AdapterObject>>
        get() = pagesLiveData

    fun start(): Boolean {
        // True means a fetch was launched; false means one is running or totalPages was reached.
        if (loading || reachedEnd) return false
        loading = true
        loadNextPage()
        return true
    }

    private fun loadNextPage() {
        // currentPage advances only after a success, so from 0 this loads page 1, and a failed
        // page is retried by the next start.
        val nextPage = currentPage + 1
        scope.launch {
            fillPage(nextPage)
            loadPage(nextPage)
        }
    }

    private suspend fun loadPage(page: Int) {
        val pageResult = mediaProvider.fetchPage(page)
        if (pageResult.isSuccess) {
            val items = pageResult.getOrThrow()
            val totalPages = items.totalPages
            val result = items.items
            loadedPages.add(page)
            // Uses whatever poster and translation are cached now; getItems re-reads both maps
            // anyway.
            val itemList = result.map {
                AdapterObject.MediaWithPoster(
                    media = it,
                    translation = mediaStates[it],
                    posterUrlBuilder = mediaItems[it]?.firstOrNull()
                )
            }
            val pages = synchronized(pagesByIndex) {
                pagesByIndex[page] = itemList
                getItems()
            }
            // State updates run on viewModelScope so loading, reachedEnd and currentPage change
            // together with the LiveData value.
            viewModelScope.launch {
                pagesLiveData.value = pages
                loading = false
                // For example, totalPages 3 and page 3 sets reachedEnd, after which start always
                // returns false.
                if (page == totalPages) {
                    reachedEnd = true
                }
                // Advances only when the finished page is the expected next one.
                if (page == currentPage + 1) {
                    ++currentPage
                }
            }
        } else {
            viewModelScope.launch {
                // An error is raised only for pages that never loaded; loading is cleared either
                // way so start can retry.
                if ((page !in loadedPages)) {
                    errors.value = pageResult.exceptionOrNull()!!
                }
                loading = false
            }
        }
    }

    /**
     * Replaces the page's entry with 21 rows, 20 placeholders and a loading row; postValue is used
     * because this runs on the background scope.
     */
    private fun fillPage(page: Int) {
        // placeholder items followed by a loading indicator
        val modified = (0 until 20).asSequence().map { dummyItem }.toMutableList<AdapterObject>()
        modified.add(AdapterObject.loadingInProgress<Any>())
        synchronized(pagesByIndex) {
            pagesByIndex[page] = modified
        }
        pagesLiveData.postValue(getItems())
    }

    /**
     * Removes duplicates across pages: a non-dummy medium appears once, at its first position.
     * Media whose cached poster list is empty are dropped, while uncached media stay. For example,
     * pages [A,B] and [B,C], with C's posters empty, give [A,B].
     */
    private fun getItems(): List<AdapterObject> {
        val fullList = ArrayList<AdapterObject>(pagesByIndex.size)
        val mediums = HashSet<Medium>(pagesByIndex.size)
        // The lock is reentrant, so the calls already holding it in init and loadPage do not
        // deadlock.
        synchronized(pagesByIndex) {
            for (page in pagesByIndex.values) {
                for (item in page) {
                    if (item is AdapterObject.MediaWithPoster) {
                        if (item.media == dummy || mediums.add(item.media)) {
                            if (mediaItems[item.media]?.isEmpty() == true) {
                                continue
                            }
                            fullList.add(
                                AdapterObject.MediaWithPoster(
                                    media = item.media,
                                    translation = mediaStates[item.media],
                                    posterUrlBuilder = mediaItems[item.media]?.firstOrNull()
                                )
                            )
                        }
                    } else {
                        fullList.add(item)
                    }
                }
            }
        }
        return fullList
    }

    fun fetchMedium(medium: Medium) {
        // Skips the placeholder, media already cached and media already being fetched.
        if (medium != dummyItem.media && !mediaItems.containsKey(medium) && pendingMedia.add(medium)) {
            scope.launch {
                val poster = imageCache.fetchImages(medium).posterUrlBuilders
                // Even an empty list is stored, which then hides the medium in getItems.
                mediaItems[medium] = poster
                pagesLiveData.postValue(getItems())
                pendingMedia.remove(medium)
            }
        }
    }

    fun fetchLocalizedMedium(
        medium: Medium
    ) {
        // Only for non-"en" languages that the medium lists as available, skipping cached or
        // in-flight media.
        if (medium != dummyItem.media && language != "en" && matchesLanguage(medium) && !mediaStates.containsKey(
                medium
            ) && pendingFilterMedia.add(medium)
        ) {
            // Captures the language so a later setLanguage does not change this request
            // mid-flight.
            val language = language
            scope.launch {
                val translation: Translation = when (medium) {
                    is TitleDetails -> {
                        try {
                            traktApiService.getTranslation(medium.traktId, language)
                        } catch (e: Throwable) {
                            Translation.EMPTY
                        }
                    }
                    is Show -> {

                        try {
                            traktApiService.getShowTranslation(medium.traktId, language)
                        } catch (e: Throwable) {
                            Translation.EMPTY
                        }
                    }
                    else -> throw RuntimeException("Unsupported type ${medium.javaClass.simpleName}")
                }
                mediaStates[medium] = translation
                pagesLiveData.postValue(getItems())
                pendingFilterMedia.remove(medium)
            }
        }
    }

    /**
     * Clears cached translations and posters so later fetch calls request them again; fetches
     * already running still store their results when they finish.
     */
    fun setLanguage(language: String) {
        this.language = language
        mediaStates.clear()
        pendingFilterMedia.clear()

        //clear posters as well
        mediaItems.clear()
        pendingMedia.clear()
        scope.launch {
            pagesLiveData.postValue(getItems())
        }
    }

    private fun matchesLanguage(medium: Medium): Boolean {
        return when (medium) {
            is TitleDetails -> {
                medium.availableTranslations.contains(language)
            }
            is Show -> {
                medium.availableTranslations.contains(language)
            }
            else -> {
                throw RuntimeException("Unsupported medium ${medium.javaClass.name}")
            }
        }
    }

    /**
     * Only the private scope needs cancelling here.
     */
    override fun onCleared() {
        scope.cancel()
    }

    class MediaViewModelFactory(
        private val imageCache: ImageRepository,
        private val dummy: Medium
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The Trakt service comes from the shared TraktClientHolder instance, not from the
            // factory's constructor.
            return MediaPagingViewModel(imageCache, TraktClientHolder.instance.service, dummy) as T
        }
    }
}
