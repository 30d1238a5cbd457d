/*
 * Builds a TmdbMovieShowImages from a response that carries "posters" and "backdrops" arrays.
 * deserialize delegates to parseImages, which reads the tree and the device language once and runs
 * both arrays through the shared ImageUrlBuilder. Posters and backdrops are therefore filtered by
 * the same language. Each array has its own factory, so posters become TemplatePosterUrl and
 * backdrops TemplateBackdropUrl, and both lists are packed into one ImageData.
 */
package app.tmdb.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import app.image.TemplateBackdropUrl
import app.image.poster.TemplatePosterUrl
import app.lorlavo.support.LanguageProvider
import images.ImageData
import app.tmdb.model.TmdbMovieShowImages

class ImagesResponseParser(private val imagesParser: ImageUrlBuilder) :
    JsonDeserializer<TmdbMovieShowImages>() {

    private fun buildBackdrops(node: JsonNode, deviceLanguage: String): List<TemplateBackdropUrl> {
        return imagesParser.parseImageUrls(
            node = node,
            deviceLanguage = deviceLanguage,
            imagesNodeName = "backdrops",
            urlBuilderCreator = ::createBackdrop
        )
    }

    private fun createBackdrop(baseUrl: String, filePath: String) =
        TemplateBackdropUrl(baseUrl, filePath)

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

    fun parseImages(parser: JsonParser, context: DeserializationContext): TmdbMovieShowImages {
        // The tree is read once here, and both builders then read from this same node rather than
        // from the parser.
        val node = context.readTree(parser)
        val deviceLanguage = LanguageProvider.getLanguageCode()

        // Posters are built before backdrops, so a missing "posters" array throws before backdrops
        // are read.
        return TmdbMovieShowImages(
            ImageData(
                posterUrlBuilders = buildPosters(node, deviceLanguage),
                backdropUrlBuilders = buildBackdrops(node, deviceLanguage)
            )
        )
    }

    override fun deserialize(parser: JsonParser, context: DeserializationContext): TmdbMovieShowImages =
        parseImages(parser, context)
}
