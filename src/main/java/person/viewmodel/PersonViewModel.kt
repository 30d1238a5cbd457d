/*
 * Loads everything one person's screen shows, starting as soon as the view model is created.
 * Gallery images and a list of URL builders come from the image repository, and show and movie
 * credits come from the Trakt service, each published through LiveData. Credits start out with no
 * image. Callers then call fetchMediaImages for each medium, which caches that medium's poster
 * builders and rebuilds the matching credit list so every entry carries its first poster. The
 * nested Factory supplies the service from TraktClientHolder.
 */
package person.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.model.Medium
import app.model.Person
import app.model.Show
import app.model.TitleDetails
import app.image.AltUrlBuilder
import app.image.profile.ImagePath
import images.ImageRepository
import kotlinx.coroutines.launch

class PersonViewModel(
    private val person: Person,
    private val mediaImageCache: ImageRepository,
    private val traktApiService: TraktApiService,
) : ViewModel() {
    private val _personImages: MutableLiveData<Result<List<ImagePath>>> =
        MutableLiveData()
    val personImages: LiveData<Result<List<ImagePath>>>
        get() = _personImages

    private val _showCredits: MutableLiveData<Result<List<Pair<TitleDetails, AltUrlBuilder?>>>> =
        MutableLiveData()
    val showCredits: LiveData<Result<List<Pair<TitleDetails, AltUrlBuilder?>>>>
        get() = _showCredits

    private val _movieCredits: MutableLiveData<Result<List<Pair<Show, AltUrlBuilder?>>>> =
        MutableLiveData()
    val movieCredits: LiveData<Result<List<Pair<Show, AltUrlBuilder?>>>>
        get() = _movieCredits

    /* problematic because they will stay in memory indefinitely */
    private val mediaImages = HashMap<Medium, List<AltUrlBuilder>>()
    /**
     * Holds media whose image fetch has been launched but has not finished, so a repeated request
     * while one is running launches nothing.
     */
    private val pendingMedia = HashSet<Medium>()

    private val _crewCredits: MutableLiveData<List<AltUrlBuilder>> =
        MutableLiveData()
    val crewCredits: LiveData<List<AltUrlBuilder>>
        get() = _crewCredits

    /**
     * All four loads run as separate coroutines, so the order of these calls does not set the
     * order in which the LiveData values arrive.
     */
    init {
        loadPersonImages()
        loadShowCredits()
        loadMovieCredits()
        loadCrewCredits()
    }

    private fun loadShowCredits() =
        viewModelScope.launch {
            // runCatching turns a failed fetch into a failure Result for observers. On success,
            // each show is paired with null until its poster is fetched.
            val showCredits =
                runCatching { traktApiService.fetchPersonShowCredits(person.traktId) }.map { collection ->
                    collection.map { show ->
                        Pair(show, null)
                    }
                }
            _showCredits.value = showCredits
        }

    private fun loadPersonImages() =
        viewModelScope.launch {
            val images = mediaImageCache.fetchTmdbGallery(person.tmdbId)
            _personImages.value = images
        }

    private fun loadMovieCredits() =
        viewModelScope.launch {
            val movies =
                runCatching { traktApiService.fetchPersonMovieCredits(person.traktId) }
                    .map { collection ->
                        collection.map { movie ->
                            Pair(movie, null)
                        }
                    }
            _movieCredits.value = movies
        }

    private fun loadCrewCredits() =
        viewModelScope.launch {
            val crewCredits = mediaImageCache.fetchTmdbShowImages(person.tmdbId).getOrNull()
            // A failed fetch gives null through getOrNull, which becomes an empty list, so this
            // LiveData is never set to null here.
            _crewCredits.value = crewCredits ?: emptyList()
        }

    fun fetchMediaImages(medium: Medium) {
        if (mediaImages[medium] != null) return
        // add returns false when the medium is already pending, which stops a second coroutine for
        // it.
        if (!pendingMedia.add(medium)) return
        viewModelScope.launch {
            val imageData = mediaImageCache.fetchImages(medium)
            mediaImages[medium] = imageData.posterUrlBuilders

            // The whole list is rebuilt from the cache, so posters fetched earlier are kept. For
            // example, a cached [a, b] for show X turns X's pair into (X, a), while uncached or
            // empty entries get null.
            if (medium is TitleDetails) {
                // If show credits have not loaded yet, the value stays null. If they failed,
                // Result.map keeps the failure unchanged.
                _showCredits.value =
                    _showCredits.value?.map { showCredits ->
                        showCredits.map { (show, _) ->
                            Pair(show, mediaImages[show]?.firstOrNull())
                        }
                    }
            } else {
                _movieCredits.value =
                    _movieCredits.value?.map { movieCredits ->
                        movieCredits.map { (movie, _) ->
                            Pair(movie, mediaImages[movie]?.firstOrNull())
                        }
                    }
            }
            pendingMedia.remove(medium)
        }
    }

    /**
     * Only person and repository are passed in. The Trakt service comes from TraktClientHolder.
     */
    class Factory(
        private val person: Person,
        private val mediaImageCache: ImageRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PersonViewModel(
                person,
                mediaImageCache,
                TraktClientHolder.service,
            ) as T
    }
}
