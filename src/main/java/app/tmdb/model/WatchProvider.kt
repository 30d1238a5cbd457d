/*
 * One provider entry; the empty companion object allows extension functions on
 * WatchProvider.Companion.
 */
package app.tmdb.model

data class WatchProvider(
        val displayPriority: Int,
        val logoUrl: String,
        val providerId: Int,
        val providerName: String
) {
    companion object
}
