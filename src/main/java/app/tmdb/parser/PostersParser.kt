/*
 * Produces a TmdbSeasonImages from a response's "posters" array. deserialize calls parsePosters,
 * which reads the tree and takes the device language from LanguageProvider. The shared
 * ImageUrlBuilder then returns the language-matching posters, or the others when none qualify, and
 * createPoster turns each into a TemplatePosterUrl.
 */
package app.tmdb.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import app.image.poster.TemplatePosterUrl
import app.lorlavo.support.LanguageProvider
import app.tmdb.model.TmdbSeasonImages

class PostersParser(private val imagesParser: ImageUrlBuilder) :
    JsonDeserializer<TmdbSeasonImages>() {

    private fun buildPosters(node: JsonNode, deviceLanguage: String): List<TemplatePosterUrl> {
        return imagesParser.parseImageUrls(
            node = node,
            deviceLanguage = deviceLanguage,
            imagesNodeName = "posters",
            urlBuilderCreator = ::createPoster
        )
    }

    private fun createPoster(baseUrl: String, filePath: String) =
        TemplatePosterUrl(baseUrl, filePath)

    override fun deserialize(parser: JsonParser, context: DeserializationContext): TmdbSeasonImages {
        return parsePosters(parser, context)
    }

    fun parsePosters(parser: JsonParser, context: DeserializationContext): TmdbSeasonImages {
        val node = context.readTree(parser)
        // The language is read on every call, so a change of device language applies to the next
        // response parsed.
        val deviceLanguage = LanguageProvider.getLanguageCode()

        return TmdbSeasonImages(buildPosters(node, deviceLanguage))
    }
}
