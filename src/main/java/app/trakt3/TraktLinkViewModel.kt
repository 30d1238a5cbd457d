/*
 * Resolves a parsed deep link into a Destination by calling TraktApiService and publishing the
 * outcome through the result LiveData. handleLink reads an id, and for some link types season and
 * episode numbers, from fixed positions in the path segments. It then starts one viewModelScope
 * coroutine, and that loader writes a single Result to _result. A success holding null means the
 * lookup worked but nothing matched, while a failure carries the caught exception. Coroutines from
 * repeated calls are not cancelled, so whichever finishes last sets the value observers see.
 */
package app.trakt3

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.deeplink.DeepLinkType
import app.deeplink.Destination
import app.deeplink.MovieDestination
import app.deeplink.ShowDestination
import app.deeplink.ShowEpisodeDestination
import app.deeplink.ShowSeasonDestination
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class TraktLinkViewModel(private val traktApiService: TraktApiService) : ViewModel() {
  /**
   * Ignores modelClass and always builds a TraktLinkViewModel from TraktClientHolder's service, so
   * the cast to T is unchecked.
   */
  class Factory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        TraktLinkViewModel(TraktClientHolder.instance.service) as T
  }

  private val _result = MutableLiveData<Result<Destination?>>()
  val result: LiveData<Result<Destination?>> get() = _result

  fun handleLink(linkType: DeepLinkType, pathSegments: List<String>) {
    // Index 1 holds the slug or IMDB id for every link type. For a six-segment episode link, index
    // 3 "2" and index 5 "5" give season 2, episode 5. A too-short list or a non-numeric number
    // throws here, on the caller's thread, before any coroutine starts.
    val id = pathSegments[1]
    when (linkType) {
      DeepLinkType.TRAKT_MOVIE -> loadMovie(id)
      DeepLinkType.TRAKT_SHOW -> loadShow(id)
      DeepLinkType.TRAKT_SEASON -> {
        val season = pathSegments[3].toInt()
        loadSeason(id, season)
      }

      DeepLinkType.TRAKT_EPISODE -> {
        val season = pathSegments[3].toInt()
        val episode = pathSegments[5].toInt()
        loadEpisode(id, season, episode)
      }

      DeepLinkType.IMDB -> loadImdbLink(id)
    }
  }

  private fun loadEpisode(showSlug: String, season: Int, episodeNumber: Int) = viewModelScope.launch {
    val showResult = runCatching { traktApiService.showBySlug(showSlug) }
    val show = showResult.getOrNull()
    // A null show from a successful call becomes success(null), and a thrown exception stays a
    // failure.
    if (show == null) {
      // A failed show lookup is passed on as the failure
      _result.value = showResult.map { null }
    } else {
      _result.value = runCatching {
        // An episode lookup returning null gives success(null) rather than a failure.
        traktApiService.episodeOf(show.ids, season, episodeNumber)
            ?.let { ShowEpisodeDestination(show, it) }
      }
    }
  }

  private fun loadImdbLink(imdbId: String) = viewModelScope.launch {
    // Get all possible Trakt destinations for this IMDB ID in parallel
    val movieDeferred = async { runCatching { traktApiService.movieByImdbId(imdbId) } }
    val showDeferred = async { runCatching { traktApiService.showByImdbId(imdbId) } }
    val episodeDeferred = async { runCatching { traktApiService.showAndEpisodeByImdbId(imdbId) } }
    
    // Wait for all searches to complete
    val movieResult = movieDeferred.await()
    val showResult = showDeferred.await()
    val showAndEpisodeResult = episodeDeferred.await()
    
    // Priority order: Movie > Show > Episode; the episode lookup's failure is reported when nothing else matched
    _result.value = when {
      // getOrNull() is non-null only for a success with a value. If the movie lookup returns null
      // and the show lookup returns a show, the result is a ShowDestination, whatever the episode
      // lookup did.
      movieResult.getOrNull() != null -> movieResult.map { it?.let { MovieDestination(it) } }
      showResult.getOrNull() != null -> showResult.map { it?.let { ShowDestination(it) } }
      else -> showAndEpisodeResult.map {
        it?.let { (episodeShow, episode) -> ShowEpisodeDestination(episodeShow, episode) }
      }
    }
  }

  private fun loadMovie(movieSlug: String) = viewModelScope.launch {
    // Unlike runCatching, this catches only Exception, so an Error thrown by the service
    // propagates out of the coroutine.
    _result.value = try {
      Result.success(traktApiService.movieBySlug(movieSlug)?.let { MovieDestination(it) })
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  private fun loadSeason(showSlug: String, seasonNumber: Int) = viewModelScope.launch {
    val showResult = try {
      Result.success(traktApiService.showBySlug(showSlug))
    } catch (e: Exception) {
      Result.failure(e)
    }
    val show = showResult.getOrNull()
    if (show == null) {
      // A failed show lookup is passed on as the failure
      _result.value = showResult.map { null }
    } else {
      // A season number absent from the returned list yields success(null). A failure from
      // seasonsOf becomes the result.
      _result.value = runCatching { traktApiService.seasonsOf(show.ids) }
          .map { seasons ->
            seasons.find { it.number == seasonNumber }
                ?.let { ShowSeasonDestination(show, it) }
          }
    }
  }

  private fun loadShow(showSlug: String) = viewModelScope.launch {
    _result.value = try {
      Result.success(traktApiService.showBySlug(showSlug)?.let { ShowDestination(it) })
    } catch (e: Exception) {
      Result.failure(e)
    }
  }
}
