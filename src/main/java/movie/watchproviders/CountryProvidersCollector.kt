/*
 * Fetches the movie's providers-by-country map for each country the flow emits, passes it to the
 * view model, and then selects that country. Any failure is published to the view model's errors
 * LiveData.
 */
package movie.watchproviders

import app.tmdb.model.TraktDataSource
import kotlinx.coroutines.flow.FlowCollector

internal class CountryProvidersCollector(private val viewModel: WatchProvidersViewModel,
                private val tmdbApiService: TraktDataSource,
                private val movieId: Int) : FlowCollector<String> {
    override suspend fun emit(country: String) {
        loadCountryProviders(country)
    }

    private suspend fun loadCountryProviders(country: String) {
        try {
            // The whole map is fetched again for every emitted country, not only for the first
            // one.
            val providersByCountry = tmdbApiService.fetchProfile(movieId)
            viewModel.setProvidersByCountry(providersByCountry)
            viewModel.loadProviders(country)
        } catch (e: Exception) {
            viewModel.errors.value = e
        }
    }
}
