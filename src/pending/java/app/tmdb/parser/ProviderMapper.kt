package app.tmdb.parser

import S1.l_2
import app.tmdb.model.WatchProvider

/**
 * Builds a provider from one JSON entry; the logo path is appended to the full-size image base.
 */
object ProviderMapper {
    @JvmStatic
    fun map(node: l_2): WatchProvider {
        return WatchProvider(
            displayPriority = node.O("display_priority").o(),
            logoUrl = "https://image.tmdb.org/t/p/original" + node.O("logo_path").X(),
            providerId = node.O("provider_id").o(),
            providerName = node.O("provider_name").X()
        )
    }
}
