/*
 * Summarises a Trakt user's watched titles into an average score per genre, computed once in init
 * and published as LiveData. The value is null until the work finishes, then a success or a
 * failure.
 */
package app.friends.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.di.ServiceLocator
import app.genre.Genre2
import app.model.TraktUser
import app.trakt.FriendsRepository
import kotlinx.coroutines.launch

class TraktUserProfileViewModel(
    private val friendsRepository: FriendsRepository,
    private val traktUser: TraktUser
) : ViewModel() {

    private val results = MutableLiveData<Result<List<Pair<Genre2, Double>>>?>()
    fun getResults(): LiveData<Result<List<Pair<Genre2, Double>>>?> = results

    init {
        viewModelScope.launch {
            results.value = buildCategoryCounts()
        }
    }

    // Average score per genre, for genres found in more than 5% of the titles, highest first.
    private suspend fun buildCategoryCounts(): Result<List<Pair<Genre2, Double>>> {
        // Any exception, whether from getOrThrow or from a score that is not an Int, becomes a
        // failure result.
        return try {
            val watchedMapped = friendsRepository.fetchAllPages(traktUser.slug).getOrThrow()

            // A title adds its score once for each of its genres, and a genre's count is divided
            // by the number of titles. With 100 titles, a genre on 5 is dropped (0.05 is not above
            // 0.05) and one on 6 is kept.
            val counts = watchedMapped.flatMap { (score, movie) ->
                movie.genres.map { genre -> genre to score as Int }
            }.groupByTo(HashMap()) { it.first }.mapValues { it.value.map { it.second } }
                .filter { it.value.size.toDouble() / watchedMapped.size > 0.05 }
                .mapValues { it.value.average() }

            // Genres are ordered by average score, highest first.
            Result.success(counts.entries.sortedByDescending { it.value }.map { it.key to it.value })
        } catch (ex: Exception) {
            Result.failure(ex)
        }
    }

    class Factory(private val traktUser: TraktUser) :
        ViewModelProvider.Factory {
        /**
         * modelClass is ignored, and the repository is taken from ServiceLocator's
         * movieListRepository.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TraktUserProfileViewModel(
                ServiceLocator.instance.movieListRepository,
                traktUser
            ) as T
        }
    }

}
