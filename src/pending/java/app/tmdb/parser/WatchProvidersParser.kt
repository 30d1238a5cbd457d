package app.tmdb.parser

import K1.h_2
import S1.g_2
import S1.k_2
import S1.l_2
import app.tmdb.model.WatchProvider
import app.tmdb.model.WatchProviders
import app.tmdb.model.WatchProvidersResponse

/**
 * Maps each country key under "results" to its link and its flatrate, rent and buy provider lists.
 */
class WatchProvidersParser : k_2<WatchProvidersResponse>() {

    override fun d(parser: h_2, context: g_2): WatchProvidersResponse {
        val root: l_2 = context.z0(parser)
        val resultsNode: l_2 = root.O("results")

        val resultsMap = HashMap<String, WatchProviders>(resultsNode.size())
        val iterator = resultsNode.K()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            // The field name is used as the map key and is also stored on the value.
            val countryCode = entry.key
            val node = entry.value
            val watchProviders = WatchProviders(
                countryCode = countryCode,
                link = node.O("link").A(),
                flatrate = parseProviders(node.O("flatrate")),
                rent = parseProviders(node.O("rent")),
                buy = parseProviders(node.O("buy"))
            )
            // A repeated country key keeps only the last entry.
            resultsMap[countryCode] = watchProviders
        }

        return WatchProvidersResponse(results = resultsMap)
    }

    private fun parseProviders(node: l_2?): List<WatchProvider> {
        // A country may lack any of the three offer kinds; a missing one gives an empty list
        // instead of failing.
        if (node == null) return emptyList()
        val providers = ArrayList<WatchProvider>(node.size())
        for (providerNode in node) {
            providers.add(ProviderMapper.map(providerNode))
        }
        return providers
    }
}
