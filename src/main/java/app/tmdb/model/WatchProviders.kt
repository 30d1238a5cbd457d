/*
 * Groups one country's provider link with its stream, rent and buy lists.
 */
package app.tmdb.model

data class WatchProviders (
        val countryCode: String,
        val link: String,
        val stream: List<WatchProvider>,
        val rent: List<WatchProvider>,
        val buy: List<WatchProvider>
)
