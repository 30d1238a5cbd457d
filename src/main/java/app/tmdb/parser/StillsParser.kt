/*
 * Produces a TmdbEpisodeImages from a response's "stills" array. deserialize calls parseStills,
 * which reads the tree and the device language once and passes them to the shared ImageUrlBuilder.
 * That builder keeps the stills matching the language, or the other ones when none match, and
 * createStillModel turns each into a StillUrlBuilder.
 */
package app.tmdb.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import app.lorlavo.support.LanguageProvider
import app.tmdb.model.TmdbEpisodeImages
import app.url.StillUrlBuilder

class StillsParser(private val imagesParser: ImageUrlBuilder) : JsonDeserializer<TmdbEpisodeImages>() {

    private fun buildStillUrls(node: JsonNode, deviceLanguage: String): List<StillUrlBuilder> {
        return imagesParser.parseImageUrls(
            node = node,
            deviceLanguage = deviceLanguage,
            imagesNodeName = "stills",
            urlBuilderCreator = ::createStillModel
        )
    }

    private fun createStillModel(baseUrl: String, filePath: String): StillUrlBuilder {
        return StillUrlBuilder(baseUrl, filePath)
    }

    override fun deserialize(parser: JsonParser, context: DeserializationContext): TmdbEpisodeImages {
        return parseStills(parser, context)
    }

    fun parseStills(parser: JsonParser, context: DeserializationContext): TmdbEpisodeImages {
        val node: JsonNode = context.readTree(parser)
        val deviceLanguage = LanguageProvider.getLanguageCode()

        // An empty "stills" array yields an empty list rather than an error.
        return TmdbEpisodeImages(buildStillUrls(node, deviceLanguage))
    }
}
