/*
 * Loads title details for a set of ids, caches each answer, and publishes them as one map once
 * every requested id has an entry. loadMovies fills a per-call result map from the cache or from
 * coroutines that call the API. Every entry it adds calls postUI, which writes liveMovies only
 * when the map is complete.
 */
package app.viewmodel4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.model.TitleDetails
import java.util.Optional
import kotlinx.coroutines.launch
import movies.id.ItemRef

class MovieInfoViewModel(private val apiService: TraktApiService) : ViewModel() {
    /**
     * Optional lets a null answer be cached, so an id that returned no movie is not requested
     * again.
     */
    private val movieCache: MutableMap<Int, Optional<TitleDetails>> = hashMapOf()
    private val liveMovies: MutableLiveData<Map<Int, TitleDetails?>> = MutableLiveData()
    val movies: LiveData<Map<Int, TitleDetails?>> =
        liveMovies.map { it!! }

    fun loadMovies(movieIds: Collection<Int>) {
        val result: MutableMap<Int, TitleDetails?> = hashMapOf()
        val find = movieIds.toSet()
        val postUI = { postUI(result, find) }

        if (find.isEmpty()) {
            // With no ids, 0 == 0 passes the size check at once, so an empty map is published.
            postUI()
            return
        }
        find.forEach { id ->
            val cachedMovie = movieCache[id]
            if (cachedMovie != null) {
                result[id] = cachedMovie.orElse(null)
                postUI()
            } else {
                viewModelScope.launch {
                    try {
                        val movie = apiService.getMovie(ItemRef(id))
                        movieCache[id] = Optional.ofNullable(movie)
                        result[id] = movie
                        postUI()
                    } catch (e: Exception) {
                        result[id] = null
                        postUI()
                    }
                }
            }
        }
    }

    // Publishes only once every requested id has an entry
    private fun postUI(result: MutableMap<Int, TitleDetails?>, find: Set<Int>) {
        if (result.size == find.size) {
            liveMovies.value = result
        }
    }


    class MovieInfoViewModelFactory(private val apiService: TraktApiService) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MovieInfoViewModel(apiService) as T
        }
    }
}
