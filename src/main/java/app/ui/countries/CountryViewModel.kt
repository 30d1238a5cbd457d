/*
 * Supplies the countries a user can pick as a watch region, including the saved one, and stores a
 * new choice. Each time the store emits a country, the list is rebuilt from the data source's
 * fetchProfile keys plus the saved code, named through the device's locales. It is published as a
 * Result, so failures reach the UI instead of throwing.
 */
package app.ui.countries

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.trakt.WatchRegionStore
import app.tmdb.model.TraktDataSource
import country.Country
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CountryViewModel(
    private val tmdbApiService: TraktDataSource,
    private val watchCountryRepository: WatchRegionStore,
) : ViewModel() {

    private val countriesData = MutableLiveData<Result<List<Country>>>()

    private val selectedCountry = watchCountryRepository.observeCountry()
        .asLiveData(viewModelScope.coroutineContext)

    init {
        // Collecting in init loads the list on creation and reloads it whenever the saved country
        // changes; viewModelScope runs on the main dispatcher, which setting LiveData.value
        // requires.
        viewModelScope.launch {
            watchCountryRepository.observeCountry().collect { country ->
                loadCountries(country)
            }
        }
    }

    val countries: LiveData<Result<List<Country>>> = countriesData

    val selectedCountryLiveData: LiveData<String> = selectedCountry

    fun saveCountry(countryCode: String) {
        watchCountryRepository.setCountry(countryCode)
    }

    private suspend fun loadCountries(countryCode: String) {
        countriesData.value = try {
            val streamingServices = tmdbApiService
                .fetchProfile(585083)
                .keys

            // Maps each region code to its name in the default locale; locales with no region are
            // dropped, and a code that no locale has gets a null name.
            val displayNames = Locale.getAvailableLocales()
                .filter { it.country.isNotEmpty() }
                .associate { it.country to it.displayCountry }

            val selectedCountryCode = watchCountryRepository.observeCountry().first()

            // The saved country is always listed, once, and the emitted one sorts first.
            val countries = (streamingServices.asSequence() + selectedCountryCode)
                .distinct()
                .toList()
                .map { code ->
                    Country(
                        code = code,
                        country = displayNames[code]
                    )
                }
                .sortedWith(
                    comparator = compareBy(
                        { it.code != countryCode },
                        { it.country ?: it.code }
                    )
                )

            // For example, with DE emitted and keys US and FR on an English device, the order is
            // Germany, France, United States: by name, or by code when there is no name.
            Result.success(countries)

        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    /**
     * Returns a CountryViewModel for any requested class, cast unchecked to T.
     */
    class Factory(
        private val tmdbApiService: TraktDataSource,
        private val watchCountryRepository: WatchRegionStore,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CountryViewModel(tmdbApiService, watchCountryRepository) as T
        }
    }

    companion object
}
