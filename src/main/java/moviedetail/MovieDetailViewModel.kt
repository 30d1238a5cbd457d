/*
 * Exposes a movie's translated title, backdrop and poster URLs, and its rating as LiveData for a
 * detail screen. Images load once at construction. The rating reloads each time the ratings
 * repository's last-sync flow emits. The title loads only when language is assigned, so title
 * stays unset until a caller sets it. All loads run in viewModelScope and end when the ViewModel
 * is cleared.
 */
package moviedetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.model.TitleDetails
import app.model.Translation
import app.trakt.RatingsSyncRepository
import app.image.ImageSize
import app.lorlavo.support.Result as TraktResult
import images.ImageRepository
import kotlinx.coroutines.launch

class MovieDetailViewModel(
    private val movie: TitleDetails,
    private val traktApiService: TraktApiService,
    private val imageCache: ImageRepository,
    private val ratingsRepository: RatingsSyncRepository
) : ViewModel() {

    private val _title = MutableLiveData<Translation?>()
    val title: LiveData<Translation?> = _title

    private val _backdropImage = MutableLiveData<String?>()
    val backdropImage: LiveData<String?> = _backdropImage

    private val _posterImage = MutableLiveData<String?>()
    val posterImage: LiveData<String?> = _posterImage

    private val _ratings = MutableLiveData<TraktResult<Int>?>()
    val ratings: LiveData<TraktResult<Int>?> = _ratings

    /**
     * The "en" default triggers no load, because loadTitle runs only from the setter; assigning
     * the same value again reloads the title.
     */
    var language: String = "en"
        set(value) {
            field = value
            loadTitle()
        }

    init {
        loadImages()

        viewModelScope.launch {
            // Each emission starts a new rating fetch, for as long as viewModelScope is active.
            ratingsRepository.lastSyncFlow.collect { loadRatings() }
        }
    }

    private fun loadImages() = viewModelScope.launch {
        val imageData = imageCache.fetchImages(movie)
        // Only the first builder of each list is used; an empty list leaves that URL null.
        _backdropImage.value = imageData.backdropUrlBuilders.firstOrNull()?.buildUrl(ImageSize.ORIGINAL)
        _posterImage.value = imageData.posterUrlBuilders.firstOrNull()?.buildUrl(ImageSize.W342)
    }

    private fun loadRatings() = viewModelScope.launch {
        _ratings.value = ratingsRepository.getRating(movie.traktId)
    }

    private fun loadTitle() = viewModelScope.launch {
        // English, or a language absent from availableTranslations, falls back to the movie's own
        // title, overview and poster, tagged with the requested language and with no network call;
        // e.g. "de" that is not listed yields the original texts.
        if (language == "en" || !movie.availableTranslations.contains(language)) {
            _title.value = Translation(movie.title, movie.overview, movie.posterPath, language)
            return@launch
        }
        try {
            _title.value = traktApiService.getTranslation(movie.traktId, language)
        } catch (e: Exception) {
            _title.value = null
        }
    }

    class Factory(private val movie: TitleDetails) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val traktApiService = TraktClientHolder.instance.service
            val configStore = ServiceLocator.instance.configStore
            val notificationRepository = ServiceLocator.instance.notificationRepository
            @Suppress("UNCHECKED_CAST")
            return MovieDetailViewModel(
                movie,
                traktApiService,
                configStore,
                notificationRepository
            ) as T
        }
    }
}
