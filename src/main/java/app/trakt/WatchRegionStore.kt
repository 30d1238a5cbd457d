/*
 * Stores the watch country in SharedPreferences and uses it to fetch title summaries from the data
 * source. getProviders reads the current country once from observeCountry, which emits the stored
 * value and then every later change to that key; setCountry writes it.
 */
package app.trakt

import android.content.SharedPreferences
import app.model.ItemsWithPaging
import app.model.SearchOptions
import app.model.TitleDetails
import app.tmdb.model.TraktDataSource
import app.genre.GenresSearchMethod
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

open class WatchRegionStore
  (
  private val preferences: SharedPreferences,
  private val watchCountryPrefsKey: String,
  private val tmdbApiService: TraktDataSource,
) {
  open suspend fun getProviders(
    type: Int,
    options: SearchOptions
  ): ItemsWithPaging<TitleDetails> {
    // Empty selected genres give null; otherwise only genres with a tmdbId are passed on.
    val genreIds: List<Int>? = if (options.isGenresEmpty())
      null
    else
      options.selectedGenres.toList().mapNotNull { it.tmdbId }

    val providerIds = listOf(8)
    // first() takes the initially emitted value, then cancels the flow, which unregisters the
    // listener through awaitClose.
    val traktLink = observeCountry().first()
    return tmdbApiService.fetchMultipleSummaries(
      type,
      providerIds,
      traktLink,
      genreIds,
    ).let {
      // ALL_OF keeps only items whose genres include every selected genre; other methods return
      // the page unchanged.
      if (options.genresSearchMethod == GenresSearchMethod.ALL_OF) {
        it.copy(
          it.items.filter { item ->
            item.genres.containsAll(options.selectedGenres)
          }
        )
      } else it
    }
  }

  open fun observeCountry(): Flow<String> = callbackFlow {
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
      if (key == watchCountryPrefsKey) {
        trySendBlocking(prefs.getString(key, "US")!!)
      }
    }
    // A missing stored value yields "US".
    trySendBlocking(preferences.getString(watchCountryPrefsKey, "US")!!)

    preferences.registerOnSharedPreferenceChangeListener(listener)
    awaitClose {
      preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
  }

  open fun setCountry(countryCode: String) {
    // The change listener sees this write, so active observers receive the new country.
    preferences.edit().putString(watchCountryPrefsKey, countryCode).apply()
  }

  companion object
}
