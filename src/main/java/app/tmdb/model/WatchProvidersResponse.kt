package app.tmdb.model

/** A title's watch providers, by country code. */
data class WatchProvidersResponse(val results: Map<String, WatchProviders>)
