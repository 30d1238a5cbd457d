/*
 * On creation, fetches an ImdbMedia for the show's imdbId and exposes it as ratings.
 */
package showdetails.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.ImdbMedia
import app.model.Show
import app.omdb.data.OmdbRepository
import kotlinx.coroutines.launch

class ShowDetailsViewModel(
    show: Show,
    private val omdbApiService: OmdbRepository
) : ViewModel() {

    private val _ratings: MutableLiveData<ImdbMedia?> = MutableLiveData()
    val ratings: LiveData<ImdbMedia?> = _ratings

    init {
        // With no imdbId nothing is fetched, and ratings never receives a value.
        show.imdbId?.let { imdbid ->
            viewModelScope.launch {
                // Any exception from the fetch is posted as null rather than surfaced, so a
                // failure is not told apart from a null result.
                this@ShowDetailsViewModel._ratings.value = try {
                    omdbApiService.fetchByImdbId(imdbid)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    class ShowDetailsViewModelFactory(private val show: Show, private val omdbApiService: OmdbRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds a ShowDetailsViewModel from the stored show and
            // repository.
            return ShowDetailsViewModel(show, omdbApiService) as T
        }
    }
}
