package app.tmdb.parser

import K1.h_2
import S1.g_2
import S1.k_2
import S1.l_2
import app.image.poster.TemplatePosterUrl
import app.lorlavo.support.LanguageProvider
import app.tmdb.model.TmdbSeasonImages

/**
 * Turns the "posters" array into poster URL templates, preferring the device language.
 */
class PostersParser(private val imagesParser: ImageUrlBuilder) :
    k_2<TmdbSeasonImages>() {

    private fun buildPosters(node: l_2, deviceLanguage: String): List<TemplatePosterUrl> {
        return imagesParser.parseImageUrls(
            node = node,
            deviceLanguage = deviceLanguage,
            imagesNodeName = "posters",
            urlBuilderCreator = ::createPoster
        )
    }

    private fun createPoster(baseUrl: String, filePath: String) =
        TemplatePosterUrl(baseUrl, filePath)

    override fun d(parser: h_2, context: g_2): TmdbSeasonImages {
        return parsePosters(parser, context)
    }

    fun parsePosters(parser: h_2, context: g_2): TmdbSeasonImages {
        val node = context.z0(parser)
        // Read at each parse, so later responses follow a changed device language.
        val deviceLanguage = LanguageProvider.getLanguageCode()

        return TmdbSeasonImages(buildPosters(node, deviceLanguage))
    }
}
