/*
 * Holds the watch-provider state for one movie. On creation it collects the stored country flow in
 * viewModelScope through CountryProvidersCollector. For each country, the collector fetches the
 * country-keyed map, stores it with setProvidersByCountry and then calls loadProviders, which
 * splits that country's entry into stream, rent and buy LiveData plus a watch link.
 * setProvidersByCountry must run first, or the lookup reads the previous map.
 */
package movie.watchproviders

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.tmdb.model.TraktDataSource
import app.tmdb.model.WatchProvider
import app.tmdb.model.WatchProviders
import app.trakt.WatchRegionStore
import kotlinx.coroutines.launch

class WatchProvidersViewModel(
    private val watchCountryRepository: WatchRegionStore,
    tmdbApiService: TraktDataSource,
    movieId: Int
) : ViewModel() {

    private var providersByCountry: Map<String, WatchProviders> = emptyMap()
    /**
     * A getter, so every read builds a new LiveData from the country flow, bound to
     * viewModelScope.
     */
    val country get() = watchCountryRepository.observeCountry().asLiveData(viewModelScope.coroutineContext)

    /**
     * Replaced on every loadProviders call, and null when the country has no entry.
     */
    var watchLink: String? = null
        private set

    val streamProviders = MutableLiveData<List<WatchProvider>?>()
    val rentProviders = MutableLiveData<List<WatchProvider>?>()
    val buyProviders = MutableLiveData<List<WatchProvider>?>()
    val errors = MutableLiveData<Exception?>()

    init {
        // The collection runs until viewModelScope is cancelled when the view model is cleared.
        viewModelScope.launch {
            watchCountryRepository.observeCountry().collect(CountryProvidersCollector(this@WatchProvidersViewModel, tmdbApiService, movieId))
        }
    }


    private fun loadProvidersFor(country: String) {
        // A missing country gives null here, which leaves watchLink null and sets all three lists
        // to empty lists rather than null. For example, a map holding only "US" with the country
        // "DE" yields three empty lists.
        val watchingOptions = providersByCountry[country]

        watchLink = watchingOptions?.link

        streamProviders.value = watchingOptions?.stream ?: emptyList()
        rentProviders.value = watchingOptions?.rent ?: emptyList()
        buyProviders.value = watchingOptions?.buy ?: emptyList()
    }


    fun setProvidersByCountry(providersByCountry: Map<String, WatchProviders>) {
        this.providersByCountry = providersByCountry
    }


    fun loadProviders(country: String) {
        loadProvidersFor(country)
    }


    class ViewModelFactory(
        private val tmdbApiService: TraktDataSource,
            private val watchCountryRepository: WatchRegionStore,
        private val movieId: Int
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val viewModel =
                WatchProvidersViewModel(watchCountryRepository, tmdbApiService, movieId)

            return viewModel as T
        }
    }
}
