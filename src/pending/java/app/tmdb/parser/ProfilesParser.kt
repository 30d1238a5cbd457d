package app.tmdb.parser

import K1.h_2
import S1.g_2
import S1.k_2
import S1.l_2
import app.image.profile.ImagePath
import app.lorlavo.support.LanguageProvider
import app.tmdb.model.TmdbPersonImages

/**
 * Turns the "profiles" array into image paths, preferring the device language.
 */
class ProfilesParser(private val imagesParser: ImageUrlBuilder) :
    k_2<TmdbPersonImages>() {

    private fun buildProfiles(node: l_2, deviceLanguage: String): List<ImagePath> {
        return imagesParser.parseImageUrls(
            node = node,
            deviceLanguage = deviceLanguage,
            imagesNodeName = "profiles",
            urlBuilderCreator = ::createProfile
        )
    }

    /**
     * Passes the base URL and file path through without adding a size segment.
     */
    private fun createProfile(baseUrl: String, filePath: String) = ImagePath(baseUrl, filePath)

    override fun d(parser: h_2, context: g_2): TmdbPersonImages {
        return parseProfiles(parser, context)
    }

    fun parseProfiles(parser: h_2, context: g_2): TmdbPersonImages {
        val node = context.z0(parser)
        // Read at each parse, so later responses follow a changed device language.
        val deviceLanguage = LanguageProvider.getLanguageCode()

        return TmdbPersonImages(buildProfiles(node, deviceLanguage))
    }
}
