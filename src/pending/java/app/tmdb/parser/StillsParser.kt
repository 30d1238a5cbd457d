package app.tmdb.parser

import K1.h_2
import S1.g_2
import S1.k_2
import S1.l_2
import app.lorlavo.support.LanguageProvider
import app.tmdb.model.TmdbEpisodeImages
import app.url.StillUrlBuilder

/**
 * Turns the "stills" array into still URL builders, preferring images in the device language.
 */
class StillsParser(private val imagesParser: ImageUrlBuilder) : k_2<TmdbEpisodeImages>() {

    private fun buildStillUrls(node: l_2, deviceLanguage: String): List<StillUrlBuilder> {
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

    /**
     * Same as parseStills; the override lets the parser framework call it.
     */
    override fun d(parser: h_2, context: g_2): TmdbEpisodeImages {
        return parseStills(parser, context)
    }

    fun parseStills(parser: h_2, context: g_2): TmdbEpisodeImages {
        val node: l_2 = context.z0(parser)
        // Read at each parse, so a language change applies to the next response without rebuilding
        // the parser.
        val deviceLanguage = LanguageProvider.getLanguageCode()

        return TmdbEpisodeImages(buildStillUrls(node, deviceLanguage))
    }
}
