/*
 * Turns a watch-provider response into a map from each key of its "results" object, a country
 * code, to that country's WatchProviders. For each country it reads the link and maps the
 * "flatrate", "rent" and "buy" arrays through ProviderMapper, with flatrate filling the stream
 * field.
 */
package app.tmdb.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import app.tmdb.model.WatchProvider
import app.tmdb.model.WatchProviders
import app.tmdb.model.WatchProvidersResponse

class WatchProvidersParser : JsonDeserializer<WatchProvidersResponse>() {

    override fun deserialize(parser: JsonParser, context: DeserializationContext): WatchProvidersResponse {
        val root: JsonNode = context.readTree(parser)
        val resultsNode: JsonNode = root.get("results")

        val resultsMap = HashMap<String, WatchProviders>(resultsNode.size())
        // fields() walks the object's key/value pairs, so the country keys need not be known in
        // advance.
        val iterator = resultsNode.fields()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            val countryCode = entry.key
            val node = entry.value
            val watchProviders = WatchProviders(
                countryCode = countryCode,
                link = node.get("link").asText(),
                stream = parseProviders(node.get("flatrate")),
                rent = parseProviders(node.get("rent")),
                buy = parseProviders(node.get("buy"))
            )
            resultsMap[countryCode] = watchProviders
        }

        return WatchProvidersResponse(results = resultsMap)
    }

    private fun parseProviders(node: JsonNode?): List<WatchProvider> {
        // A country may lack a category. get then returns null, which gives an empty list instead
        // of a failure.
        if (node == null) return emptyList()
        val providers = ArrayList<WatchProvider>(node.size())
        for (providerNode in node) {
            providers.add(ProviderMapper.map(providerNode))
        }
        return providers
    }
}
