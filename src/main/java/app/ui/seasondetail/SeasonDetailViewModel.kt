/*
 * Loads the artwork and text for one season of a show. On creation it launches two coroutines in
 * viewModelScope, one for the poster header and one for the fanart backdrop. Each publishes the
 * first image found, or null. Season text starts as the season's own title and overview, and
 * loadTranslation replaces it, falling back to those defaults whenever no translation is available
 * or the call fails.
 */
package app.ui.seasondetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.image.ImageUrlProvider
import app.model.Season
import app.model.Show
import app.model.Translation
import images.ImageRepository
import kotlinx.coroutines.launch
import app.image.AltUrlBuilder
import app.model.MediaItem

class SeasonDetailViewModel(
  private val show: Show,
  private val season: Season,
  private val mediaImageCache: ImageRepository,
  private val traktApiService: TraktApiService
) : ViewModel() {

  class SeasonDetailViewModelFactory(
    private val show: Show,
    private val season: Season,
    private val mediaImageCache: ImageRepository,
    private val traktApiService: TraktApiService
  ) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and builds the season view model from this factory's constructor
     * arguments.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      return SeasonDetailViewModel(
        show,
        season,
        mediaImageCache,
        traktApiService
      ) as T
    }
  }

  private val headerData = MutableLiveData<AltUrlBuilder?>()
  fun getHeaderData(): LiveData<AltUrlBuilder?> = headerData
  private val backdropData = MutableLiveData<ImageUrlProvider?>()
  fun getBackdropData(): LiveData<ImageUrlProvider?> = backdropData
  /**
   * Starts with the untranslated defaults, so observers see text before any translation call
   * finishes.
   */
  private val seasonInfoData = MutableLiveData(createDefaultSeasonInfo())
  fun getSeasonInfoData(): LiveData<Translation> = seasonInfoData

  /**
   * Runs after the LiveData fields above are initialized, which the launched loaders write to.
   */
  init {
    loadHeader()
    loadBackdrop()
  }

  private fun createDefaultSeasonInfo(): Translation {
    return Translation(
      title = season.title,
      overview = season.overview,
      tagline = null,
      language = show.language
    )
  }

  private fun loadBackdrop() = viewModelScope.launch {
    // A failed fetch and a season with no entry both give null. For example, a map without season
    // 2 yields an empty list, so firstOrNull returns null.
    backdropData.value = mediaImageCache.fetchFanartImages(show)
        .map { it.getOrDefault(season.seasonNumber, emptyList()) }
        .getOrNull()?.firstOrNull()
  }
  private fun loadHeader() = viewModelScope.launch {
    headerData.value = mediaImageCache.fetchTmdbSeasonPosters(show, season.seasonNumber)
        .getOrNull()?.firstOrNull()
  }



  fun loadTranslation(languageCode: String) = viewModelScope.launch {
    // Reset immediately for English
    if (languageCode == "en") {
      seasonInfoData.value = createDefaultSeasonInfo()
      return@launch
    }

    // Check availability for non-English languages
    if (!show.availableTranslations.contains(languageCode)) {
      seasonInfoData.value = createDefaultSeasonInfo()
      return@launch
    }

    // Try to get translation
    try {
      val translation = traktApiService.findTranslation(
        item = MediaItem(show.traktId.id),
        number = season.seasonNumber,
        filter = languageCode
      )

      // Fields missing from the translation keep the default values, while its other fields, such
      // as language, come from the translation. A null result uses the defaults entirely.
      seasonInfoData.value = translation?.let { seasonTranslation ->
        val default = createDefaultSeasonInfo()
        seasonTranslation.copy(
          title = seasonTranslation.title ?: default.title,
          overview = seasonTranslation.overview ?: default.overview,
          tagline = seasonTranslation.tagline ?: default.tagline
        )
      } ?: createDefaultSeasonInfo()

    } catch (e: Exception) {
      seasonInfoData.value = createDefaultSeasonInfo()
    }
  }
}
