/*
 * Loads a medium's cast once, when the view model is created, and publishes it as a Result in
 * items. A failure of the cast call fails the whole list.
 */
package castviewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.image.profile.ImagePath
import app.model.Actor
import app.model.Medium
import images.ImageRepository
import kotlinx.coroutines.launch
import java.util.Optional

/**
 * The cast of a movie from Trakt, each actor with the first TMDB profile picture of that person,
 * or an empty Optional when TMDB has none.
 */
class CastViewModel(
    private val medium: Medium,
    private val traktApiService: TraktApiService,
    private val configStore: ImageRepository,
) : ViewModel() {
    private val _items = MutableLiveData<Result<List<Pair<Actor, Optional<ImagePath>>>>>()
    val items: LiveData<Result<List<Pair<Actor, Optional<ImagePath>>>>> = _items

    init {
        viewModelScope.launch {
            _items.value = runCatching {
                @Suppress("UNCHECKED_CAST")
                val cast = traktApiService.fetchCast(medium.traktId) as List<Actor>
                // Galleries are fetched one actor after another. A failed or empty gallery gives
                // that actor an empty Optional rather than failing the list.
                cast.map { actor ->
                    actor to Optional.ofNullable(configStore.fetchTmdbGallery(actor.person.tmdbId).getOrNull()?.firstOrNull())
                }
            }
        }
    }

    /**
     * The Trakt service comes from TraktClientHolder, not from the caller, and modelClass is
     * ignored.
     */
    class Factory(private val medium: Medium, private val configStore: ImageRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CastViewModel(medium, TraktClientHolder.service, configStore) as T
    }
}
