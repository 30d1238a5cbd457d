/*
 * Turns a response's "results" image array into a TmdbPersonTaggedImages of backdrop-style URL
 * objects. Jackson calls deserialize, which hands off to parseResults. That method reads the whole
 * tree and the device language once, then passes both to the shared ImageUrlBuilder, which returns
 * the language-matching images or falls back to the others.
 */
package app.tmdb.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import app.image.TemplateBackdropUrl
import app.lorlavo.support.LanguageProvider
import app.tmdb.model.TmdbPersonTaggedImages

class ImageResultsParser(private val imagesParser: ImageUrlBuilder) :
    JsonDeserializer<TmdbPersonTaggedImages>() {

    private fun buildResults(node: JsonNode, deviceLanguage: String): List<TemplateBackdropUrl> {
        return imagesParser.parseImageUrls(
            node = node,
            deviceLanguage = deviceLanguage,
            imagesNodeName = "results",
            urlBuilderCreator = ::createResult
        )
    }

    /**
     * Passed as the factory, so each kept entry becomes a TemplateBackdropUrl built from the image
     * base URL and its file_path.
     */
    private fun createResult(baseUrl: String, filePath: String) =
        TemplateBackdropUrl(baseUrl, filePath)

    override fun deserialize(parser: JsonParser, context: DeserializationContext): TmdbPersonTaggedImages {
        return parseResults(parser, context)
    }

    fun parseResults(parser: JsonParser, context: DeserializationContext): TmdbPersonTaggedImages {
        val node: JsonNode = context.readTree(parser)
        val deviceLanguage = LanguageProvider.getLanguageCode()

        return TmdbPersonTaggedImages(buildResults(node, deviceLanguage))
    }
}
