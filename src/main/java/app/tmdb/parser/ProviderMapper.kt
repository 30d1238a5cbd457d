/*
 * Maps one provider JSON object to a WatchProvider. WatchProvidersParser calls it for each entry
 * of a category.
 */
package app.tmdb.parser

import com.fasterxml.jackson.databind.JsonNode
import app.tmdb.model.WatchProvider

object ProviderMapper {
    @JvmStatic
    fun map(node: JsonNode): WatchProvider {
        return WatchProvider(
            displayPriority = node.get("display_priority").asInt(),
            logoUrl = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "original" + node.get("logo_path").textValue(),
            providerId = node.get("provider_id").asInt(),
            providerName = node.get("provider_name").textValue()
        )
    }
}
