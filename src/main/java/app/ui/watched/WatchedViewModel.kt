/*
 * Exposes watched-history data to the UI. Seen-movie counts and show history come straight from
 * the two repositories. The error, show-count and pending sort order LiveData and the two
 * selectors are held here and written by whoever gets them through the getters, since this class
 * never fills them itself.
 */
package app.ui.watched

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.history.SortOrder
import app.livedata.SingleLiveEvent
import app.trakt.TraktSeenRepository
import app.trakt.TraktShowViewModel

class WatchedViewModel(
  private val seenMoviesRepository: TraktSeenRepository,
  private val showsRepository: TraktShowViewModel
) : ViewModel() {

  class Factory(
    private val seenMoviesRepository: TraktSeenRepository,
    private val showsRepository: TraktShowViewModel
  ) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      return WatchedViewModel(seenMoviesRepository, showsRepository) as T
    }
  }

  private val pendingMoviesData = MutableLiveData<SortOrder?>()
  private val errorData = MutableLiveData<Int?>()
  private val showsData = MutableLiveData<Int?>()
  private val movieSelector = SingleLiveEvent<String>()
  private val showSelector = SingleLiveEvent<String>()

  val movieSelectorLiveEvent: SingleLiveEvent<String> get() = movieSelector
  fun getShowSelector(): SingleLiveEvent<String> = showSelector

  /**
   * Returned as MutableLiveData, so callers can set values directly.
   */
  fun getErrorData(): MutableLiveData<Int?> = errorData
  fun getSeenMovies(): LiveData<Int?> = seenMoviesRepository.seenCountLiveData
  fun getShowsFlow() = showsRepository.historyCount
  fun getShowsData(): MutableLiveData<Int?> = showsData
  fun getPendingMoviesData(): MutableLiveData<SortOrder?> = pendingMoviesData
}
