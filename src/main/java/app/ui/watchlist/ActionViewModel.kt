/*
 * Holds one state per watchlist page, so the tab and both pages that share this view model stay in
 * step. Counts come from the repositories. Badges, filter signals and sort order are
 * MutableLiveData that the pages write themselves. The factory builds this view model for any
 * requested class.
 */
package app.ui.watchlist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import app.common.Signal
import app.history.SortOrder
import app.trakt.TraktShowViewModel
import app.trakt.WatchlistRepository
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The watchlist tab's state, shared by the tab and its movies and shows pages: how many titles
 * each list holds, how many genre filters each applies, the sort order, and the requests to open
 * the filters or the IMDb import.
 */
class ActionViewModel(
    profileRepository: WatchlistRepository,
    syncManager: TraktShowViewModel
) : ViewModel() {
    private val moviesCount: LiveData<Int> = profileRepository.getWatchlistData()
    private val showsCount: LiveData<Int?> = syncManager.watchlistCount
    /**
     * Badges, filter signals and sort order are never set here; callers write them through the
     * getters below.
     */
    private val moviesBadge = MutableLiveData<Int>()
    private val showsBadge = MutableLiveData<Int>()
    private val moviesFilters = MutableLiveData<Signal>()
    private val showsFilters = MutableLiveData<Signal>()
    private val sortOrder = MutableLiveData<SortOrder?>()

    /** The movies page's import button. */
    val actions = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Each emission on actions becomes the Signal value. asLiveData collects only while
     * importState is observed, and a SharedFlow with no subscribers drops what is emitted, so a
     * tap with no observer is lost.
     */
    private val importState: LiveData<Signal> = actions.asLiveData().map { Signal }

    fun moviesCount(): LiveData<Int> = moviesCount
    fun showsCount(): LiveData<Int?> = showsCount
    fun moviesBadge(): MutableLiveData<Int> = moviesBadge
    fun showsBadge(): MutableLiveData<Int> = showsBadge
    fun moviesFilters(): MutableLiveData<Signal> = moviesFilters
    fun showsFilters(): MutableLiveData<Signal> = showsFilters
    fun sortOrder(): MutableLiveData<SortOrder?> = sortOrder
    fun importState(): LiveData<Signal> = importState

    class ViewModelFactory(
        private val profileRepository: WatchlistRepository,
        private val syncManager: TraktShowViewModel
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ActionViewModel(profileRepository, syncManager) as T
    }
}
