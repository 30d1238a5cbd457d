package app.tmdb.parser

import K1.h_2
import S1.g_2
import S1.k_2
import S1.l_2
import app.image.TemplateBackdropUrl
import app.lorlavo.support.LanguageProvider
import app.tmdb.model.TmdbPersonTaggedImages

/**
 * Reads the "results" array of tagged images into backdrop URL templates, preferring the device
 * language.
 */
class ImageResultsParser(private val imagesParser: ImageUrlBuilder) :
    k_2<TmdbPersonTaggedImages>() {

    private fun buildResults(node: l_2, deviceLanguage: String): List<TemplateBackdropUrl> {
        return imagesParser.parseImageUrls(
            node = node,
            deviceLanguage = deviceLanguage,
            imagesNodeName = "results",
            urlBuilderCreator = ::createResult
        )
    }

    /**
     * Every result becomes a backdrop template, whatever the image's own shape.
     */
    private fun createResult(baseUrl: String, filePath: String) =
        TemplateBackdropUrl(baseUrl, filePath)

    override fun d(parser: h_2, context: g_2): TmdbPersonTaggedImages {
        return parseResults(parser, context)
    }

    fun parseResults(parser: h_2, context: g_2): TmdbPersonTaggedImages {
        val node: l_2 = context.z0(parser)
        // Read at each parse, so later responses follow a changed device language.
        val deviceLanguage = LanguageProvider.getLanguageCode()

        return TmdbPersonTaggedImages(buildResults(node, deviceLanguage))
    }
}
