package app.ui.watched

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.livedata.SingleLiveEvent
import app.trakt.TraktSeenRepository
import app.trakt.TraktShowViewModel

class WatchedViewModel(
  private val seenMoviesRepository: TraktSeenRepository,
  private val showsRepository: TraktShowViewModel
) : ViewModel() {

  class WatchedViewModelFactory(
    private val seenMoviesRepository: TraktSeenRepository,
    private val showsRepository: TraktShowViewModel
  ) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // Unchecked cast: the factory returns a WatchedViewModel whatever class is requested.
      return WatchedViewModel(seenMoviesRepository, showsRepository) as T
    }
  }

  private val pendingMoviesData = MutableLiveData<Result>()
  private val errorData = MutableLiveData<ErrorState?>()
  private val showsData = MutableLiveData<ShowsState?>()
  /**
   * Single-shot events, so a selection is not delivered again to a re-attached observer.
   */
  private val movieSelector = SingleLiveEvent<String>()
  private val showSelector = SingleLiveEvent<TraktId>()

  val movieSelectorLiveEvent: SingleLiveEvent<String> get() = movieSelector
  fun getShowSelector(): SingleLiveEvent<TraktId> = showSelector

  /**
   * Exposed as mutable, so callers can post errors directly.
   */
  fun getErrorData(): MutableLiveData<ErrorState?> = errorData
  /**
   * Passes the repository's live data straight through; this view model keeps no copy.
   */
  fun getSeenMovies(): LiveData<TraktType> = seenMoviesRepository.seenCountLiveData
  fun getShowsFlow() = showsRepository.configKotlinx
  fun getShowsData(): MutableLiveData<ShowsState?> = showsData
  fun getPendingMoviesData(): MutableLiveData<Result> = pendingMoviesData
}
