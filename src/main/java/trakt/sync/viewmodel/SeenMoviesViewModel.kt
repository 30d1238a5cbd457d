/*
 * Loads Trakt watch data once on creation: watched progress for the show and seen status for the
 * title, each into its own LiveData. Both loads need a stored access token. Without one, neither
 * runs and neither LiveData ever gets a value. The two coroutines start independently, so their
 * results may arrive in either order, and a null show or title skips only its own load.
 */
package trakt.sync.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.model.SeenStatus
import app.model.Show
import app.model.ShowWatchedProgress
import app.model.TitleDetails
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import kotlinx.coroutines.launch

class SeenMoviesViewModel(
    private val account: TitleDetails?,
    private val show: Show?,
    private val seenMoviesRepository: TraktSeenRepository,
    private val traktApiService: TraktApiService,
    traktStoreRepository: TraktAuthRepository
) : ViewModel() {
    private val _watchedMovies: MutableLiveData<Result<ShowWatchedProgress>> = MutableLiveData()
    val watchedMovies: LiveData<Result<ShowWatchedProgress>> = _watchedMovies

    private val _loadingState: MutableLiveData<Result<SeenStatus>> = MutableLiveData()
    val loadingState: LiveData<Result<SeenStatus>> = _loadingState

    init {
        traktStoreRepository.getAccessToken()?.let { token ->
            show?.let { title ->
                viewModelScope.launch {
                    // runCatching turns any thrown exception into a failure, including a failed
                    // cast to ShowWatchedProgress.
                    _watchedMovies.value = runCatching { traktApiService.fetchShowWatchedProgress(title.traktId, token, false) as ShowWatchedProgress }
                }
            }

            account?.let { a ->
                viewModelScope.launch {
                    val result = seenMoviesRepository.getSeenStatus(token, a)
                    // The repository already returns a Result, so it is passed on unchanged.
                    // postValue schedules the update on the main thread rather than setting it at
                    // once.
                    _loadingState.postValue(result)
                }
            }
        }
    }

    class SeenMoviesViewModelFactory(
        private val account: TitleDetails?,
        private val show: Show?,
        private val seenMoviesRepository: TraktSeenRepository,
        private val traktStoreRepository: TraktAuthRepository
    ) : ViewModelProvider.Factory {
        /**
         * The factory supplies the shared Trakt client from TraktClientHolder itself rather than
         * taking it as a parameter. It ignores modelClass.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SeenMoviesViewModel(
                account,
                show,
                seenMoviesRepository,
                TraktClientHolder.service,
                traktStoreRepository
            ) as T
        }
    }
}
